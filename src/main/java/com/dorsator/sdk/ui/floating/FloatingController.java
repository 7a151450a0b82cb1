package com.dorsator.sdk.ui.floating;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorsator.sdk.model.FloatConfig;
import com.dorsator.sdk.model.FloatItem;
import com.dorsator.sdk.model.GlobalState;
import com.dorsator.sdk.util.AppUtil;

/**
 * The floating button over the game's content. A tap opens the menu of the fetched items; an item
 * opens its page. A red dot marks new items, and the button while any item is new or a
 * customer-service reply is waiting (hasNewTms, shown on the "feedback" item).
 */
public class FloatingController {
    // A red dot after the text.
    private static final String NEW_MARK = " \u25cf";
    private static FloatingController instance;
    private Activity activity;
    private FloatConfig config;
    private int x;
    private int y;
    private boolean shown;
    private boolean paused;
    private LinearLayout panel;
    private TextView button;
    private LinearLayout menu;

    public static synchronized FloatingController getInstance() {
        if (instance == null) {
            instance = new FloatingController();
        }
        return instance;
    }

    /**
     * Shows the button at x, y (pixels from the content's top left), or moves it there. Before
     * the menu has come, the position is kept for it.
     */
    public void show(int x, int y) {
        this.x = x;
        this.y = y;
        shown = true;
        update();
    }

    public void show(Activity activity, FloatConfig config) {
        if (this.activity != activity) {
            remove();
        }
        this.activity = activity;
        this.config = config;
        shown = true;
        update();
    }

    public void hide() {
        shown = false;
        update();
    }

    // A page over the game hides the button until it closes.
    public void onPause() {
        paused = true;
        update();
    }

    public void onResume() {
        paused = false;
        update();
    }

    public void notifyNewTms() {
        update();
    }

    // On logout: the button goes until the next login's menu.
    public void onDestroy() {
        remove();
        activity = null;
    }

    private void remove() {
        final View view = panel;
        panel = null;
        if (view != null) {
            // Logout may answer off the main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            });
        }
    }

    private void create() {
        button = new TextView(activity);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0x99000000);
        button.setPadding(24, 24, 24, 24);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        menu = new LinearLayout(activity);
        menu.setOrientation(LinearLayout.VERTICAL);
        menu.setBackgroundColor(0x99000000);
        menu.setVisibility(View.GONE);
        panel = new LinearLayout(activity);
        panel.addView(button);
        panel.addView(menu);
        activity.addContentView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private void update() {
        if (activity == null || config == null) {
            return;
        }
        if (panel == null) {
            create();
        }
        boolean visible = shown && !paused && config.show && !GlobalState.getInstance().config.hideFloatButton;
        panel.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (!visible) {
            menu.setVisibility(View.GONE);
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.getLayoutParams();
        params.leftMargin = x;
        params.topMargin = y;
        panel.setLayoutParams(params);

        boolean newTms = GlobalState.getInstance().hasNewTms;
        setText(button, "GB", config.hasNew || newTms);
        menu.removeAllViews();
        for (final FloatItem item : config.items) {
            TextView row = new TextView(activity);
            row.setTextColor(Color.WHITE);
            row.setPadding(24, 16, 24, 16);
            setText(row, item.title, item.isNew || (newTms && isFeedback(item)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(item);
                }
            });
            menu.addView(row);
        }
    }

    private void setText(TextView view, String text, boolean isNew) {
        if (!isNew) {
            view.setText(text);
            return;
        }
        SpannableString marked = new SpannableString(text + NEW_MARK);
        marked.setSpan(new ForegroundColorSpan(Color.RED), text.length(), marked.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(marked);
    }

    private boolean isFeedback(FloatItem item) {
        return "feedback".equalsIgnoreCase(item.key);
    }

    // The item is seen once opened; opening feedback also remembers the reply's tms.
    private void open(FloatItem item) {
        menu.setVisibility(View.GONE);
        if (item.isNew) {
            item.isNew = false;
            AppUtil.markMenuItemSeen(activity, item.key, item.time);
            config.hasNew = false;
            for (FloatItem other : config.items) {
                config.hasNew = config.hasNew || other.isNew;
            }
        }
        if (isFeedback(item) && GlobalState.getInstance().hasNewTms) {
            GlobalState.getInstance().hasNewTms = false;
            AppUtil.saveLastTms(activity, GlobalState.getInstance().lastTms);
        }
        update();
        AppUtil.openPage(activity, item.href);
    }
}
