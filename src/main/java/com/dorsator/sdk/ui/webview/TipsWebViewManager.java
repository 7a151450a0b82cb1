/*
 * Shows a full-screen tips page over an activity and removes it again. show inflates the layout
 * and adds it on top of the activity content. It then enables JavaScript, syncs the saved cookies
 * for the url, loads it, wires the close button and pauses the floating controller. close releases
 * the WebView, turns JavaScript off, detaches the view and resumes the floating controller. The
 * static tipsShowing flag records which of the two ran last.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.dorsator.sdk.R;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.ui.webview.cookie.WebCookieManager;
import com.dorsator.sdk.util.log.Logger;

public class TipsWebViewManager {

    private View tipsView;
    private GBProgressWebView tipsWebView;
    /**
     * Static, so it is shared by all instances and set by whichever one last ran show or close.
     */
    public static boolean tipsShowing = false;

    private void pauseFloating() {
        FloatingController.getInstance().onPause();
    }

    private void resumeFloating() {
        FloatingController.getInstance().onResume();
    }

    public void close() {
        // Both views are assigned together in show, so one null check covers both. Before any show
        // there is nothing to detach, but the flag and the floating controller are still reset.
        if (tipsView != null) {
            tipsWebView.release();
            WebSettings settings = tipsWebView.getSettings();
            settings.setJavaScriptEnabled(false);
            ((ViewGroup) tipsView.getParent()).removeView(tipsView);
        }
        tipsShowing = false;
        resumeFloating();
    }

    public void show(Activity activity, String url) {

        //Inflate the tips webview
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        tipsView = inflater.inflate(R.layout.gb_webview_tips, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The layout is inflated without a parent and added here with MATCH_PARENT both ways, so
        // it covers the activity's content.
        activity.addContentView(tipsView, layoutParams);

        //Load the url into the tips webview
        tipsWebView = (GBProgressWebView) activity.findViewById(R.id.gb_tips_webview);
        WebSettings settings = tipsWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cookies are set before loadUrl so that the first request already carries them.
        WebCookieManager.getInstance().syncCookies(activity, url);
        tipsWebView.loadUrl(url);
        Logger.debug("tips url", url);

        //Close tips webview when close button is clicked
        View closeImgBtn = activity.findViewById(R.id.btn_tips_webview_close);
        closeImgBtn.setOnClickListener(closeClickListener);

        tipsShowing = true;
        // Paired with resumeFloating in close.
        pauseFloating();
    }

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_tips_webview_close) {
                close();
            }
        }
    };
}
