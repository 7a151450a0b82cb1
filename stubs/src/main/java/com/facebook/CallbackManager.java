// Stand-in for the Facebook SDK's CallbackManager, as FacebookLogin uses it: it hands the Activity
// result of the request code a handler was registered for (see LoginManager) to that handler.
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public interface Handler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private int requestCode;
    private Handler handler;

    public void register(int requestCode, Handler handler) {
        this.requestCode = requestCode;
        this.handler = handler;
    }

    /** Returns whether the result was the registered one; it is handed over once. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (handler == null || requestCode != this.requestCode) {
            return false;
        }
        Handler h = handler;
        handler = null;
        h.onActivityResult(resultCode, data);
        return true;
    }
}
