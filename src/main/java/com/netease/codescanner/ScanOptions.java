/*
 * Holds mutable scan settings with public defaults, and the constructor starts formats at the
 * QR-only set.
 */
package com.netease.codescanner;

import java.util.Collection;

public class ScanOptions {
    //扫描格式
    public Collection<com.google.zxing.BarcodeFormat> formats = null;
    //用更慢的扫描速度
    public boolean tryHarder = false;
    //扫描结果展示框的宽度
    public int frameWidth = 250;
    //扫描结果展示框的高度
    public int frameHeight = 250;
    //手动对焦多久之后恢复自动对焦
    public long timeoutMillis = 1000;

    public ScanOptions() {
        // Stores the shared set itself, so adding to formats also changes
        // BarcodeFormats.qrCodeFormats.
        this.formats = BarcodeFormats.qrCodeFormats;
    }
}
