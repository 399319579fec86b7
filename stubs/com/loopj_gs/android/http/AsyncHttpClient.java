/*
 * Small replacement for the maker's asynchronous HTTP client, on java.net: each request is sent
 * from a background thread of its own with the timeout set, and the answer is read and dropped, as
 * the callers' empty handlers mean.
 */
package com.loopj_gs.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncHttpClient {

    private int mTimeout = 10000;

    public void setTimeout(int timeout) {
        mTimeout = timeout;
    }

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        send(url, null, null);
    }

    /**
     * Posts one file as multipart/form-data under the form field fieldName.
     */
    public void post(String url, String fieldName, String fileName, byte[] fileData, AsyncHttpResponseHandler responseHandler) {
        String boundary = "----AsyncHttpClient" + System.nanoTime();
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fieldName
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        String tail = "\r\n--" + boundary + "--\r\n";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.writeBytes(head.getBytes(StandardCharsets.UTF_8));
        body.writeBytes(fileData);
        body.writeBytes(tail.getBytes(StandardCharsets.UTF_8));
        send(url, "multipart/form-data; boundary=" + boundary, body.toByteArray());
    }

    private void send(final String url, final String contentType, final byte[] body) {
        final int timeout = mTimeout;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(timeout);
                    connection.setReadTimeout(timeout);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body);
                        }
                    }
                    try (InputStream in = connection.getInputStream()) {
                        while (in.read() != -1) {
                        }
                    }
                    connection.disconnect();
                } catch (IOException e) {
                    // A failed request is dropped like its answer.
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
