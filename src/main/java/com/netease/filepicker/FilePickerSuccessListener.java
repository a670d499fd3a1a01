package com.netease.filepicker;

import android.util.Log;

import org.apache.http.Header;

public class FilePickerSuccessListener extends FilePickerListener {
    /**
     * 上传新文件成功回调
     *
     * @param statusCode 返回代码
     * @param url        文件下载地址
     * @param headers    HTTP headers
     * @param responseJson HTTP Body
     */
    public void onSuccess2(int statusCode, String url, Header[] headers, String responseJson) {
        Log.d("FilePickerClient"
                , String.format("onSuccess Code:%d Url:%s headers:%s Body:%s", statusCode, url, headers, responseJson));
        onSuccessLegacy(statusCode, url);
    }
    /**
     * 上传新文件成功回调, 兼容旧代码
     *
     * @param statusCode 返回代码
     * @param url        文件下载地址
     */
    public void onSuccessLegacy(int statusCode, String url) {
        Log.d("FilePickerClient", String.format("onSuccess(old) Code:%d Url:%s", statusCode, url));
    }
}
