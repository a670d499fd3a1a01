/*
 * Builds four fixed sets of ZXing barcode formats once, in the static initializer, for callers
 * such as ScanOptions to pick from.
 */
package com.netease.codescanner;

import com.google.zxing.BarcodeFormat;

import java.util.Collection;
import java.util.EnumSet;

public final class BarcodeFormats {
    public static final Collection<BarcodeFormat> qrCodeFormats;
    public static final Collection<BarcodeFormat> dataMatrixFormats;
    public static final Collection<BarcodeFormat> productFormats;
    public static final Collection<BarcodeFormat> oneDFormats;

    static {
        qrCodeFormats = EnumSet.of(BarcodeFormat.QR_CODE);
        dataMatrixFormats = EnumSet.of(BarcodeFormat.DATA_MATRIX);
        productFormats = EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED);
        oneDFormats = EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR);
        // Merges the six retail formats into the one-dimensional set, giving 5 + 6 = 11 formats.
        // This relies on productFormats having been assigned just above.
        oneDFormats.addAll(productFormats);
    }
}
