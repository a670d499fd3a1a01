/*
 * Uploads a file or stream as a raw POST body to a per-app URL and leaves the file type to the
 * server. uploadFile opens the file and passes it to uploadStream, which calls startUpload.
 * startUpload wraps the stream in a FileRequestEntity, adds the Authorization header, and builds a
 * handler that relays progress, reads a "url" field from a JSON success body, turns each failure
 * into one message and closes the stream at the end. Both HTTP clients are created lazily and
 * reused.
 */
package com.netease.filepicker;

import android.content.Context;
import android.text.TextUtils;

import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 这个客户端不关心上传的文件格式，比如图片PNG JPG等，直接上传文件流，由服务端判断文件类型
 */
public class FilePickerClient {
    private String appKey;
    private String uploadUrl;
    private FilePickerAsyncClient asyncClient;
    private FilePickerSyncClient syncClient;

    public FilePickerClient(String appKey) {
        this(appKey, false);
    }

    public FilePickerClient(String appKey, boolean useDevServer) {
        super();
        this.appKey = appKey;
        this.uploadUrl = (useDevServer ? "http://filepicker-dev.example:8204/" : "https://filepicker.example/")
                + this.appKey + "/file/new/";
    }

    /**
     * Synchronized so that concurrent first uploads still create only one client per
     * FilePickerClient, and getSyncClient does the same.
     */
    private synchronized FilePickerAsyncClient getAsyncClient() {
        if (null == asyncClient) {
            asyncClient = new FilePickerAsyncClient();
        }

        return asyncClient;
    }

    private synchronized FilePickerSyncClient getSyncClient() {
        if (null == syncClient) {
            syncClient = new FilePickerSyncClient();
        }

        return syncClient;
    }

    public void uploadFile(Context context, String authorization, File file, final FilePickerSuccessListener listener) throws FileNotFoundException {
        // The stream opened here is closed by the handler's onFinish, not by this method.
        InputStream stream = new FileInputStream(file);
        uploadStream(context, authorization, stream, file.length(), listener);
    }

    public void uploadStream(Context context, String authorization, InputStream stream, long length, final FilePickerSuccessListener listener) {
        startUpload(context, authorization, stream, length, listener, false);
    }

    public void startUpload(Context context, String authorization, InputStream stream, long length,
                            final FilePickerSuccessListener listener, boolean useAsync) {
        final Header[] httpHeaders = new Header[1];
        httpHeaders[0] = new BasicHeader("Authorization", authorization);

        // The long length is cast to int, so a file of 2^31 bytes wraps to -2147483648.
        // FileRequestEntity then treats it as unknown length and streams to end of file without
        // progress callbacks.
        final FileRequestEntity entity = new FileRequestEntity(stream, (int) length);

        TextHttpResponseHandler http = new TextHttpResponseHandler() {
            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                listener.onProgress(bytesWritten, totalSize);
            }

            // Takes the first non-empty source in order: a ready-made message, then the raw
            // response body, then the throwable's toString, then a fixed unknown-error text. For
            // example, a failure with an empty body and an exception reports "上传错误:" followed by
            // that exception.
            private void handleFailure(int statusCode, Header[] headers, String errorMsg, String responseJson, Throwable error) {
                if (!TextUtils.isEmpty(errorMsg)) {
                    listener.onFailure(statusCode, errorMsg);
                } else if (!TextUtils.isEmpty(responseJson)) {
                    listener.onFailure(statusCode, "上传错误: " + responseJson);
                } else if (null != error) {
                    listener.onFailure(statusCode, "上传错误:" + error.toString());
                } else {
                    listener.onFailure(statusCode, "未知错误");
                }
            }

            @Override
            public void onFailure(final int statusCode, final Header[] headers, final String responseString, final Throwable error) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        handleFailure(statusCode, headers, null, responseString, error);
                    }
                });
            }

            @Override
            public void onSuccess(final int statusCode, final Header[] headers, final String responseString) {
                postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // parseResponse yields a JSONObject, a JSONArray or the trimmed text,
                            // and only a JSONObject counts as success.
                            Object jsonResult = parseResponse(responseString);
                            String url = null;

                            // A body such as [1] or plain text takes the else branch and is
                            // reported together with the whole response.
                            if ((null != jsonResult) && (jsonResult instanceof JSONObject)) {
                                // getString throws JSONException when "url" is missing, and the
                                // catch below turns that into a failure carrying the raw body.
                                url = ((JSONObject) jsonResult).getString("url");
                                listener.onSuccess2(statusCode, url, headers, responseString);
                            } else {
                                //no url
                                String errorMsg = "返回数据无法识别: " + responseString;
                                handleFailure(statusCode, headers, errorMsg, null, null);
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            String errorMsg = "无法解析数据: " + responseString;
                            handleFailure(statusCode, headers, errorMsg, null, ex);
                        }
                    }
                });

            }

            @Override
            public void onFinish() {
                // The upload may still run after startUpload returns; the stream is closed once it ends.
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        };

        // Both branches pass a null content type, and the boolean chooses each client by its
        // superclass, not by its name.
        if (useAsync) {
            FilePickerAsyncClient asyncClient = getAsyncClient();
            asyncClient.postFile(context, this.uploadUrl, httpHeaders
                    , entity, null, http);
        } else {
            FilePickerSyncClient syncClient = getSyncClient();
            syncClient.postFile(context, this.uploadUrl, httpHeaders
                    , entity, null,http);
        }
    }

    /**
     * Returns null for a null body. Otherwise it trims the body and runs JSONTokener only when it
     * starts with { or [, so "  ok " comes back as "ok", while "{bad" throws JSONException to the
     * caller.
     */
    private static Object parseResponse(String responseBody) throws JSONException {
        Object result = null;
        if (null == responseBody)
            return null;
        responseBody = responseBody.trim();
        if (responseBody.startsWith("{") || responseBody.startsWith("[")) {
            JSONTokener jsonTokener = new JSONTokener(responseBody);
            result = jsonTokener.nextValue();
        }
        if (result == null) {
            result = responseBody;
        }
        return result;
    }
}
