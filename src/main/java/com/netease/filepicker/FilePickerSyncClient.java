/*
 * Posts a FileRequestEntity through loopj's AsyncHttpClient, so post queues the request and
 * returns at once. startUpload selects this client when useAsync is false, which is what
 * uploadStream, and through it uploadFile, passes.
 */
package com.netease.filepicker;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;

public class FilePickerSyncClient extends AsyncHttpClient {
    public RequestHandle postFile(Context context, String url, Header[] headers, FileRequestEntity entity, String contentType, ResponseHandlerInterface responseHandler) {
        // Without this, an entity built with the two-argument constructor would reach
        // updateProgress with a null handler.
        entity.setProgressHandler(responseHandler);
        return post(context
                , url
                , headers
                , entity
                , contentType
                , responseHandler);
    }
}
