/*
 * Shows the calls a game makes to the GBSDK singleton: on create, initSDK with game id, channel,
 * language and a flag, then serverInfo with the server id, then login with a listener that prints
 * the outcome. Each lifecycle, activity-result and permission callback is passed on to the same
 * instance.
 */
package game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorsator.sdk.GBSDK;
import com.dorsator.sdk.GBSDKConstant;
import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.model.GBSDKUserModel;

import java.util.HashMap;

/**
 * A game's Activity as it calls the SDK: init, lifecycle forwarding, server info and login.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The calls run in this order on the one instance: initSDK, then serverInfo, then login.
        GBSDK.getInstance().initSDK(this, "1001", "example", GBSDKConstant.LANG_EN, true);
        HashMap<String, String> server = new HashMap<String, String>();
        server.put(GBSDKConstant.SERVER_ID, "s1");
        GBSDK.getInstance().serverInfo(server);
        GBSDK.getInstance().login(this, new GBSDKListener() {
            @Override
            public void login(boolean success, String message, GBSDKUserModel user) {
                // Prints the message whenever no user came back, otherwise the user's uid,
                // whatever the success flag says.
                System.out.println("login: " + success + " " + (user == null ? message : user.uid));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        GBSDK.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        GBSDK.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        // On the way down the SDK is called before super, the reverse of onStart and onResume, so
        // it still sees the activity before it is paused, stopped or destroyed.
        GBSDK.getInstance().onPause(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        GBSDK.getInstance().onStop(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        GBSDK.getInstance().onDestroy(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is passed on unchanged after super.
        GBSDK.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GBSDK.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }
}
