package com.netease.filepicker;

import android.content.Context;

import com.e.a.a.g;
import com.e.a.a.h;

import org.apache.http.Header;

public class FilePickerSyncClient extends com.e.a.a.a_2 {
    public g postFile(Context context, String url, Header[] headers, FileRequestEntity entity, String contentType, h responseHandler) {
        entity.setProgressHandler(responseHandler);
        return a(context
                , url
                , headers
                , entity
                , contentType
                , responseHandler);
    }
}
