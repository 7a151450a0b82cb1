/*
 * Extends WebView with a thin progress bar child, a chrome client that installs a JavaScript
 * interface, and a page client that keeps every link inside this view. Once bindNavigationViews
 * has run, each finished page recolors the back and forward buttons. Each global layout then hides
 * the bottom bar while the soft keyboard takes over 100dp, and restores it with a 36dp margin
 * afterwards. In fullscreen activities the constructor also sets up the SoftInputAdjuster
 * singleton for the content view; release removes this view's layout listener and releases that
 * singleton.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorsator.sdk.R;
import com.dorsator.sdk.ui.webview.jsjava.GBFloat;
import com.dorsator.sdk.ui.webview.jsjava.JsWebChromeClient;
import com.dorsator.sdk.util.DisplayUtil;

public class GBProgressWebView extends WebView implements ViewTreeObserver.OnGlobalLayoutListener {
    private ProgressBar progressBar;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private RelativeLayout bottomBar;

    public GBProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dpToPx(context, 4.0f));
        progressBar.setLayoutParams(params);
        progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.gb_web_progress_bar_states));
        // WebView lays out children as an AbsoluteLayout, which converts these params into
        // AbsoluteLayout.LayoutParams; onScrollChanged relies on that type.
        addView(progressBar);

        // Starts with GBFloat exposed under the name "GBFloat"; setJsInterface replaces this
        // client with one for another interface.
        setWebChromeClient(new ProgressChromeClient("GBFloat", GBFloat.class));
        setWebViewClient(pageClient);

        getViewTreeObserver().addOnGlobalLayoutListener(this);

        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // The context must be an Activity; the cast fails otherwise.
        Activity activity = (Activity) getContext();
        if (isFullscreen(activity)) {
            // getInstance returns an existing adjuster unchanged, so the content view passed here
            // is used only if none exists yet.
            SoftInputAdjuster.getInstance(activity.findViewById(android.R.id.content));
        }
    }

    public int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 4dp at density 2.625 gives 10.5 + 0.5 = 11 px.
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    public void release() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);

        Activity activity = (Activity)getContext();
        // getInstance returns the current adjuster or builds one, and release then clears it and
        // removes its listener, so none is left either way.
        SoftInputAdjuster.getInstance(activity.findViewById(android.R.id.content)).release();
    }

    /**
     * Until this is called bottomBar and the buttons are null, and the layout and page-finished
     * handlers return early.
     */
    public void bindNavigationViews(RelativeLayout bottomBar, ImageButton backButton, ImageButton forwardButton) {
        this.backButton = backButton;
        this.forwardButton = forwardButton;
        this.bottomBar = bottomBar;
    }

    public void setJsInterface(String interfaceName, Class classObject) {
        setWebChromeClient(new ProgressChromeClient(interfaceName, classObject));
    }

    public class ProgressChromeClient extends JsWebChromeClient {

        ProgressChromeClient(String interfaceName, Class classObject) {
            super(interfaceName, classObject);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Values below 10 are raised to 10 so the bar shows some fill from the start; 100
            // hides it, and any later lower value shows it again.
            if (newProgress < 10) {
                newProgress = 10;
            }

            if (newProgress == 100) {
                progressBar.setVisibility(GONE);
            } else {
                if (progressBar.getVisibility() == GONE) {
                    progressBar.setVisibility(VISIBLE);
                }
                progressBar.setProgress(newProgress);
            }

            super.onProgressChanged(view, newProgress);
        }
    }

    private WebViewClient pageClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Returning false lets this WebView load every URL itself; both overloads are covered
            // so older and newer API levels behave the same.
            return false;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (backButton == null || forwardButton == null) {
                return;
            }

            if (view.canGoBack()) {
                backButton.setImageResource(R.drawable.gb_web_left_ffffff);
            } else {
                backButton.setImageResource(R.drawable.gb_web_left_8a8a8a);
            }

            if (view.canGoForward()) {
                forwardButton.setImageResource(R.drawable.gb_web_right_ffffff);
            } else {
                forwardButton.setImageResource(R.drawable.gb_web_right_8a8a8a);
            }
        }
    };

    public boolean isFullscreen(Activity activity) {
        // True only when FLAG_FULLSCREEN is set in the window attributes.
        int flag = activity.getWindow().getAttributes().flags;
        return ((flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onGlobalLayout() {
        Activity activity = (Activity) getContext();
        Rect rect = new Rect();
        getWindowVisibleDisplayFrame(rect);
        int root = getRootView().getHeight();
        int visible = rect.bottom - rect.top;

        // The keyboard counts as open when the root height exceeds the visible frame by over
        // 100dp, e.g. root 1920 px and visible 1100 px give 820, above the 300 px of 100dp at
        // density 3.
        int diff = root - visible;
        int threshold = DisplayUtil.dpToPx(activity, 100.0f);

        if (diff > threshold) {
            // Early returns leave the layout params alone unless the bar changes state, so the
            // layout pass that setLayoutParams causes returns here without further changes.
            if (bottomBar == null || bottomBar.getVisibility() == GONE) {
                return;
            }

            bottomBar.setVisibility(GONE);
            // The parent must be a RelativeLayout for this cast.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            layoutParams.bottomMargin = 0;
            setLayoutParams(layoutParams);

        } else {
            if (bottomBar == null || bottomBar.getVisibility() == VISIBLE) {
                return;
            }

            bottomBar.setVisibility(VISIBLE);

            DisplayMetrics dm = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
            // The 36dp bottom margin keeps the page above the restored bar.
            layoutParams.bottomMargin = DisplayUtil.dpToPx(activity, 36.0f);
            setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) progressBar.getLayoutParams();
        // Moving the bar to the scroll offset keeps it pinned at the top-left of the visible page
        // area.
        layoutParams.x = l;
        layoutParams.y = t;
        progressBar.setLayoutParams(layoutParams);
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
