/*
 * Reads an input stream to its end into a byte array, copying 16 KB at a time. Closing the stream
 * is left to the caller.
 */
package com.netease.ps.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {
    public static byte[] readStream(InputStream src) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int readBytes = 0;
        while ((readBytes = src.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, readBytes);
        }
        bos.flush();
        return bos.toByteArray();
    }
}
