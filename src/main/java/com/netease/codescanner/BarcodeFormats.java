package com.netease.codescanner;

import com.b.b.a_2;

import java.util.Collection;
import java.util.EnumSet;

public final class BarcodeFormats {
    public static final Collection<a_2> qrCodeFormats;
    public static final Collection<a_2> dataMatrixFormats;
    public static final Collection<a_2> productFormats;
    public static final Collection<a_2> oneDFormats;

    static {
        qrCodeFormats = EnumSet.of(a_2.QR_CODE);
        dataMatrixFormats = EnumSet.of(a_2.DATA_MATRIX);
        productFormats = EnumSet.of(a_2.UPC_A, a_2.UPC_E,
                a_2.EAN_13, a_2.EAN_8, a_2.RSS_14, a_2.RSS_EXPANDED);
        oneDFormats = EnumSet.of(a_2.CODE_39, a_2.CODE_93, a_2.CODE_128,
                a_2.ITF, a_2.CODABAR);
        oneDFormats.addAll(productFormats);
    }
}
