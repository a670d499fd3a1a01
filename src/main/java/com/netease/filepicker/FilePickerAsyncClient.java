/*
 * Posts a FileRequestEntity through loopj's SyncHttpClient, which runs the request on the calling
 * thread; startUpload selects this client when useAsync is true.
 */
package com.netease.filepicker;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.SyncHttpClient;

import org.apache.http.Header;

public class FilePickerAsyncClient extends SyncHttpClient {
    public RequestHandle postFile(Context context, String url, Header[] httpHeaders, FileRequestEntity entity, String mimeType,
                      ResponseHandlerInterface http) {
        // Attaching the handler first lets writeTo report its progress through it.
        entity.setProgressHandler(http);
        return post(context, url, httpHeaders, entity, mimeType, http);
    }
}
