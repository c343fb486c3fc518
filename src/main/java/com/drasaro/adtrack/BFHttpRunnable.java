/*
 * Runs one blocking HTTP exchange on the calling thread. run() turns the params into a form, opens
 * the connection with 10-second connect and read timeouts, and sends the form only for POST. It
 * then reads whichever body stream fits the status and closes the connection before the callback
 * fires. The fields are final and set once, so running the same instance again repeats the same
 * request.
 */
package com.drasaro.adtrack;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends one HTTP request, with the params as a URL-encoded form body, and hands the answer's code
 * and text to the callback. A request that fails before an answer calls back with -1 and the
 * failure's message.
 */
public class BFHttpRunnable implements Runnable {

    /**
     * Called once per run, after the connection is closed, on the thread that ran run().
     */
    public interface HttpRunnableCallback {
        void onComplete(int responseCode, String responseText);
    }

    private final String url;
    private final String method;
    /**
     * The iteration order of this map fixes the order of the form pairs; null gives an empty form.
     */
    private final Map<String, Object> params;
    private final HttpRunnableCallback callback;

    public BFHttpRunnable(String url, String method, Map<String, Object> params, HttpRunnableCallback callback) {
        this.url = url;
        this.method = method;
        this.params = params;
        this.callback = callback;
    }

    @Override
    public void run() {
        int responseCode;
        String responseText;
        HttpURLConnection connection = null;
        try {
            StringBuilder form = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, Object> entry : params.entrySet()) {
                    if (form.length() > 0) form.append('&');
                    // Keys and values are encoded as UTF-8 form text, and a null value becomes an
                    // empty one: a map of a="x y" then b=null gives a=x+y&b=.
                    form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(entry.getValue() == null ? "" : "" + entry.getValue(), "UTF-8"));
                }
            }
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod(method);
            // Only a POST writes the form. setDoOutput has to come before getOutputStream, and the
            // stream is closed before the response is read.
            if ("POST".equals(method)) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            responseCode = connection.getResponseCode();
            // Statuses outside 200–299 read the error stream, since getInputStream throws for
            // error statuses. The error stream can be null when there is no body, which leaves the
            // text empty.
            InputStream in = responseCode >= 200 && responseCode < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[4096];
                    for (int n; (n = stream.read(buffer)) != -1; ) body.write(buffer, 0, n);
                }
            }
            responseText = body.toString("UTF-8");
        } catch (Exception e) {
            LogUtil.LogError("request " + url + " failed: " + e);
            responseCode = -1;
            // getMessage() can be null, so the callback may receive a null text.
            responseText = e.getMessage();
        } finally {
            if (connection != null) connection.disconnect();
        }
        // The callback runs outside the try, so an exception it throws escapes run() instead of
        // becoming a -1 answer.
        if (callback != null) {
            callback.onComplete(responseCode, responseText);
        }
    }
}
