package com.netease.filepicker;

import android.content.Context;

import com.e.a.a.g;
import com.e.a.a.h;
import com.e.a.a.j;

import org.apache.http.Header;

public class FilePickerAsyncClient extends j {
    public g postFile(Context context, String url, Header[] httpHeaders, FileRequestEntity entity, String mimeType,
                      h http) {
        entity.setProgressHandler(http);
        return a(context, url, httpHeaders, entity, mimeType, http);
    }
}
