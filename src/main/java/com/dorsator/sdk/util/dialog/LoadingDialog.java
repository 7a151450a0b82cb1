/*
 * Shows one modal spinner dialog at a time and keeps it in a static field so any caller can close
 * it later. showLoading builds and shows the dialog, stores it, and arms a ten-second timer that
 * closes that same dialog. dismissLoading closes and forgets the stored dialog.
 * showLoadingAfterDismiss replaces it with a fresh one on the next pass of the thread's message
 * loop. Every call touches views or creates a Handler, so it belongs on a thread with a Looper,
 * normally the UI thread.
 */
package com.dorsator.sdk.util.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dorsator.sdk.R;

/**
 * 提示框
 * 
 */
public class LoadingDialog {
	/**
	 * Set by showLoading and cleared by dismissLoading and showLoadingAfterDismiss; the timed
	 * close in showLoading leaves it set.
	 */
	public static Dialog currentDialog;

	/**
	 * Only a dialog still on screen is closed and forgotten; a stored dialog that has already
	 * closed stays referenced.
	 */
	public static void dismissLoading() {
		if (currentDialog != null && currentDialog.isShowing()) {
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	public static void showLoading(final Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(R.layout.gb_dialog_loading, null);// 得到加载view
		RelativeLayout layout = (RelativeLayout) v
				.findViewById(R.id.gb_dialog_view);// 加载布局
		ImageView image = (ImageView) v.findViewById(R.id.gb_dialog_img);
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.gb_dialog_rotate_animation);
		image.startAnimation(anim);
		// 创建自定义样式dialog
		final Dialog dialog = new Dialog(context, R.style.GBTransDialogStyle);
		dialog.setContentView(layout);
		dialog.setCancelable(true); // 可以用“返回键”取消
		dialog.setCanceledOnTouchOutside(false); // 屏幕区域外不可点击

		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setGravity(Gravity.CENTER);
		window.setAttributes(lp);
		window.setWindowAnimations(R.style.GBPopWindowAnimStyle);
		dialog.show();
		currentDialog = dialog;

		// A Handler built without arguments binds to the calling thread's Looper. The timer closes
		// only the dialog made by this call, so an older timer cannot close a newer dialog.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissDialog(dialog);
			}
		}, 10000);
	}

	/**
	 * 关闭当前提示框后重新显示（time 未使用，立即执行）
	 * 
	 * @param context
	 * @param time
	 */
	public static void showLoadingAfterDismiss(final Context context, long time) {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (currentDialog != null) {
					currentDialog.dismiss();
					currentDialog = null;
				}
				showLoading(context);
			}
		}, 0L);
	}

	/**
	 * Leaves currentDialog untouched.
	 */
	private static void dismissDialog(Dialog dialog) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

}
