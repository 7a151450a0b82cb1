/*
 * Hosts one browser page at a time over an activity, with back, forward, refresh and close
 * buttons, and turns image picks started from the page into uploads. showWebView replaces any page
 * already attached, syncs cookies and loads the url. The two wrapper methods add either a one-shot
 * close listener or a lasting listener plus a JavaScript interface. close releases the page, fires
 * the listeners and resumes the floating controller that showWebView paused. The activity's
 * results must be forwarded to onActivityResult, so that a pick begun in GBFloat reaches
 * uploadFile and its outcome returns to the page's stored callback.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dorsator.sdk.GBSDKListener;
import com.dorsator.sdk.R;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.net.ApiPaths;
import com.dorsator.sdk.ui.floating.FloatingController;
import com.dorsator.sdk.ui.login.LoginManager;
import com.dorsator.sdk.ui.webview.cookie.WebCookieManager;
import com.dorsator.sdk.ui.webview.jsjava.GBFloat;
import com.dorsator.sdk.ui.webview.jsjava.JsCallback;
import com.dorsator.sdk.ui.webview.jsjava.UiThreadPoster;
import com.dorsator.sdk.ui.webview.jsjava.UploadConstants;
import com.dorsator.sdk.ui.webview.jsjava.UriPathResolver;
import com.dorsator.sdk.util.log.Logger;

public class WebViewManager {

    /**
     * Lazily created singleton; getInstance uses double-checked locking on LoginManager.class, the
     * same lock WebCookieManager uses.
     */
    private static WebViewManager instance;
    /**
     * Holds the activity from the last showWebView call; the upload path casts it back to
     * Activity.
     */
    private Context context;
    private View container;
    private GBProgressWebView webView;
    /**
     * Set to true by showWebView and to false by close.
     */
    public boolean opened;

    /**
     * 每次关闭WebView时回调
     */
    private GBSDKListener listener;
    /**
     * 关闭WebView时回调一次，回调后清空
     */
    private GBSDKListener closeListener;

    WebViewManager() {
    }

    public static WebViewManager getInstance() {
        if (instance == null) {
            synchronized (LoginManager.class) {
                if (instance == null) {
                    instance = new WebViewManager();
                }
            }
        }
        return instance;
    }

    /**
     * 处理选择图片的intent结果
     */
    private void handleIntentData(Intent data, int resultCode) {
        // A cancelled pick uploads nothing and lets the page ask again.
        if (resultCode != Activity.RESULT_OK) {
            GBFloat.uploadCallback = null;
            return;
        }
        // With no Intent, this falls back to the uri that GBFloat stored in
        // UploadConstants.imageUri before starting the pick; otherwise the Intent's own uri is
        // used.
        Uri uri;
        if (data == null) {
            uri = UploadConstants.imageUri;
        } else {
            uri = data.getData();
        }
        // A null uri uploads nothing.
        if (uri != null) {
            String path = UriPathResolver.resolve(context, uri);
            uploadFile(path);
        }
    }

    private void uploadFile(String filePath) {
        // The upload endpoint depends on GlobalState's testMode flag.
        String uploadUrl = ApiPaths.buildUrl(GlobalState.getInstance().testMode, ApiPaths.serviceUpload);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // The extension is read from the path text. For example, /x/photo.jpg gives jpg and then
        // image/jpeg, while a missing or unknown extension gives a null MIME type, which becomes
        // image/png.
        String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
        String fileMime = mimeTypeMap.getMimeTypeFromExtension(extension);
        fileMime = fileMime == null ? "image/png" : fileMime;
        Logger.warn("mimeType ", fileMime);
        // The cast holds because showWebView stores an Activity. The parameter map passed at the
        // end was built and signed by GBFloat.localImageUpload before the picker opened.
        UploadTask task = new UploadTask((Activity) context, new UploadCallback() {
            @Override
            public String onUploadResult(final String status, final String response) {
                if (GBFloat.uploadCallback != null) {
                    // The result reaches the page on the UI thread after 50 ms. uploadCallback is
                    // cleared whether or not invoke throws, and localImageUpload only starts a new
                    // pick while it is null.
                    UiThreadPoster.postDelayed(50L, new Runnable() {
                        @Override
                        public void run() {
                            try {
                                GBFloat.uploadCallback.invoke(status, response);
                                GBFloat.uploadCallback = null;
                            } catch (JsCallback.JsCallbackException e) {
                                GBFloat.uploadCallback = null;
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return null;
            }
        }, GBFloat.uploadParamMap);
        task.execute(filePath, fileMime, uploadUrl, "upload");
    }

    private void pauseFloating() {
        FloatingController.getInstance().onPause();
    }

    private void resumeFloating() {
        FloatingController.getInstance().onResume();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_IMAGE, the code GBFloat starts the picker with, is handled; all other
        // results are ignored.
        if (requestCode == UploadConstants.REQUEST_IMAGE) {
            handleIntentData(data, resultCode);
        }
    }

    public void showWebView(final Activity activity, String url) {
        // A page opened over an open one takes its place, so the views looked up below are the new
        // page's and close() leaves no page behind.
        if (container != null && container.getParent() != null) {
            webView.release();
            webView.getSettings().setJavaScriptEnabled(false);
            ((ViewGroup) container.getParent()).removeView(container);
        }
        // pauseFloating here is undone by resumeFloating in close.
        opened = true;
        pauseFloating();
        context = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        container = inflater.inflate(R.layout.gb_webview, null);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(container, layoutParams);

        webView = (GBProgressWebView) activity.findViewById(R.id.gbwebview);
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Cookies are synced before loadUrl so that the first request carries them.
        WebCookieManager.getInstance().syncCookies(activity, url);
        webView.loadUrl(url);
        Logger.debug("WebView", "" + url);

        ImageButton backImgBtn = (ImageButton) activity.findViewById(R.id.btn_webview_back);
        backImgBtn.setOnClickListener(buttonClickListener);
        ImageButton forwardImgBtn = (ImageButton) activity.findViewById(R.id.btn_webview_forward);
        forwardImgBtn.setOnClickListener(buttonClickListener);
        View reloadButton = activity.findViewById(R.id.btn_webview_refresh);
        reloadButton.setOnClickListener(buttonClickListener);
        View closeButton = activity.findViewById(R.id.btn_webview_close);
        closeButton.setOnClickListener(buttonClickListener);
        RelativeLayout bottomBar = (RelativeLayout) activity.findViewById(R.id.gb_webview_bar);

        webView.bindNavigationViews(bottomBar, backImgBtn, forwardImgBtn);
    }

    public void showWebViewWithListener(Activity activity, String url, GBSDKListener listener) {
        // The listener fires on the next close only, because close then clears it.
        closeListener = listener;
        showWebView(activity, url);
    }

    public void showWebViewWithCallback(Activity activity, String url, String interfaceName, Class classObject, GBSDKListener listener) {
        // The listener stays set across closes and fires on each one until it is replaced.
        this.listener = listener;
        showWebView(activity, url);

        // This runs after showWebView because the webView field only refers to the new page once
        // showWebView has run.
        webView.setJsInterface(interfaceName, classObject);
        // With hidePayPage set, the page still loads and runs but is not visible.
        if (GlobalState.getInstance().config.hidePayPage) {
            hide();
        }
    }

    public void hide() {
        if (container != null) {
            // INVISIBLE keeps the container attached and laid out; close still detaches it.
            container.setVisibility(View.INVISIBLE);
        }
    }

    public void close() {
        // If no page was ever shown, nothing is released and no listener fires, but opened is
        // still cleared and the floating controller resumed.
        if (container != null && webView != null) {
            webView.release();
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(false);
            // The parent check lets close run on a container that is already detached, for example
            // on a second close.
            if (container != null && container.getParent() != null) {
                ((ViewGroup) container.getParent()).removeView(container);
            }
            if (listener != null) {
                listener.message(true);
            }
            if (closeListener != null) {
                closeListener.message(true);
                closeListener = null;
            }
        }
        opened = false;
        resumeFloating();
    }

    /**
     * A single listener serves all four buttons and dispatches on the clicked view's id.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_webview_back) {
                webView.goBack();
            } else if (id == R.id.btn_webview_forward) {
                webView.goForward();
            } else if (id == R.id.btn_webview_refresh) {
                webView.reload();
            } else if (id == R.id.btn_webview_close) {
                close();
            }
        }
    };
}
