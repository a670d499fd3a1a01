/*
 * Supplies default upload callbacks that only write to the Android log, for subclasses to
 * override.
 */
package com.netease.filepicker;

import android.util.Log;

public class FilePickerListener {
    public void onFailure(int statusCode, String errorMsg) {
        Log.d("FilePickerClient", "onFailure " + statusCode);
        Log.d("FilePickerClient", null != errorMsg ? errorMsg : "");
    }

    /**
     * 上传进度
     *
     * @param bytesWritten 已经写入多少字节
     * @param totalSize 总的字节数
     */
    public void onProgress(int bytesWritten, int totalSize) {
        // 512 of 2048 bytes logs 25%, and a totalSize of 0 or below logs -1% instead of dividing
        // by zero.
        Log.v("FilePickerClient"
                , String.format("Progress %d from %d (%2.0f%%)", bytesWritten, totalSize, (totalSize > 0) ? (bytesWritten * 1.0 / totalSize) * 100 : -1));
    }
}
