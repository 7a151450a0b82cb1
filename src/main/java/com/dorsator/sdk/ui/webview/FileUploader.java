/*
 * Posts one file plus optional text fields to a URL as a multipart/form-data request and returns
 * the HTTP status. Negative codes mark local failure: -2 for a null file and -1 for any exception.
 * The response body is left in the static lastResponse for the caller to read after the call,
 * trimmed and with double quotes turned into single quotes; all uploads share that one field.
 */
package com.dorsator.sdk.ui.webview;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

public class FileUploader {

    protected static String lastResponse;


    public static int uploadFile(File file, String mimeType, URL url, String field,
                                 Map<String, String> params) {
        int status = -1;
        // This check runs before lastResponse is reset, so a -2 result leaves the previous
        // response in place.
        if (file == null) {
            status = -2;
            return status;
        }

        lastResponse = "";
        try {
            // A random UUID boundary is chosen per request so it is unlikely to appear inside the
            // file or field data.
            String boundary = UUID.randomUUID().toString();

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            setupConnection(conn, boundary);
            writeMultipartBody(conn, boundary, file, mimeType, field, params);

            // 读取响应数据
            status = conn.getResponseCode();
            // getResponseCode has already sent the request. For a 4xx or 5xx status getInputStream
            // throws, so a 500 reply ends as -1 with an empty lastResponse.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            String body = "";
            while ((line = reader.readLine()) != null) {
                // Each line gets a leading newline, which trim later removes from the first line.
                body += "\n" + line;
            }
            reader.close();
            conn.disconnect();

            lastResponse = body.trim();
            lastResponse = lastResponse.replaceAll("\"", "'");
        } catch (IOException e) {
            status = -1;
            e.printStackTrace();
        } catch (Exception e) {
            status = -1;
            e.printStackTrace();
        }

        return status;
    }

    private static void setupConnection(HttpURLConnection conn, String boundary) {
        // 设置网络请求参数
        conn.setConnectTimeout(30 * 1000);
        conn.setReadTimeout(30 * 1000);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        try {
            // POST is a valid method for HttpURLConnection, so this exception is only logged.
            conn.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
        }
        conn.setRequestProperty("Connection", "keep-alive");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    private static void writeMultipartBody(HttpURLConnection conn, String boundary,
                                           File file, String mimeType, String field,
                                           Map<String, String> params) throws IOException {
        // 构造消息体
        DataOutputStream request = new DataOutputStream(conn.getOutputStream());
        if (params != null) {
            // Each field becomes its own part: boundary line, disposition header, a blank line,
            // then the value. writeBytes keeps only the low eight bits of each char.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                request.writeBytes("--" + boundary + "\r\n");
                request.writeBytes("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n");
                request.writeBytes(value + "\r\n");
            }
        }

        request.writeBytes("--" + boundary + "\r\n");
        request.writeBytes("Content-Disposition: form-data; "
                + "name=\"" + field + "\""
                + "; filename=\"" + file.getName() + "\""
                + "\r\n");
        request.writeBytes("Content-Type: " + mimeType + "\r\n\r\n");

        // A missing file throws here as an IOException, so uploadFile returns -1, not -2.
        InputStream input = new FileInputStream(file);
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = input.read(buffer)) != -1) {
                request.write(buffer, 0, len);
            }
        } finally {
            input.close();
        }

        request.writeBytes("\r\n");
        // The closing boundary ends with "--"; the stream is flushed but not closed, and the
        // response is read afterwards.
        request.writeBytes("--" + boundary + "--" + "\r\n");
        request.flush();
    }
}
