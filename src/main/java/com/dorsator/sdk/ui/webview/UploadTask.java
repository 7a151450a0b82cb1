/*
 * Task arguments arrive as file path, MIME type, URL and form field name, in that order, while the
 * extra fields come from the constructor. The constructor shows the progress dialog, so the task
 * must be created on the UI thread. The status maps to messages: 200 is success, -1 and -2 pick
 * the failure and missing-file texts, and every other code counts as failed.
 */
package com.dorsator.sdk.ui.webview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

/**
 * Uploads a file in the background while a progress dialog is shown,
 * then reports the result in a toast and to the callback.
 */
class UploadTask extends AsyncTask<String, Void, Integer> {
    /**
     * Indexed by -status for negative codes: -1 selects index 1 and -2 index 2.
     */
    private static final String[] resultMessages = {"Upload Success!", "Upload failed!", "File does not exist!"};
    private UploadCallback listener;
    private Activity activity;
    private ProgressDialog progressDialog;
    private Map<String, String> params = null;

    public UploadTask(Activity activity, UploadCallback listener, Map<String, String> params) {
        this.activity = activity;
        this.listener = listener;
        this.params = params;

        progressDialog = ProgressDialog.show(this.activity, "Uploading...", "Your request is being processed.");
    }

    protected Integer upload(String... params) {
        Integer result = -1;
        try {
            File file = new File(params[0]);
            // A malformed URL leaves result at -1.
            URL url = new URL(params[2]);
            result = FileUploader.uploadFile(file, params[1], url, params[3], this.params);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer status) {
        progressDialog.dismiss();
        showResult(status);
    }

    protected void showResult(Integer status) {
        String message = resultMessages[1];
        if (status < 0) {
            message = resultMessages[-status];
        } else if (status == HttpURLConnection.HTTP_OK) {
            message = resultMessages[0];
        }

        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();

        if (listener != null) {
            // The callback gets the status as text and the body FileUploader stored, which is
            // empty after an exception.
            listener.onUploadResult(status.toString(), FileUploader.lastResponse);
        }
    }

    @Override
    protected Integer doInBackground(String... params) {
        // Runs on a background thread; onPostExecute then dismisses the dialog on the UI thread.
        return upload(params);
    }
}
