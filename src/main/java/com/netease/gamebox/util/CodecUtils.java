/*
 * Stateless helpers for hashing, hex conversion, stream reading, PNG encoding, URL query strings,
 * image sample sizes and random bytes. Each method stands alone, and no state is shared between
 * calls. Failures mostly surface as a null return rather than an exception; readStream and
 * buildQueryStringWithCharset instead let IOException and UnsupportedEncodingException propagate.
 */
package com.netease.gamebox.util;

import android.graphics.Bitmap;

import com.netease.gamebox.net.NameValuePair2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

public class CodecUtils {

    public static byte[] md5OfString(String input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        // getBytes() uses the platform default charset, so the same non-ASCII string can hash
        // differently on platforms with different defaults.
        md.update(input.getBytes());
        return md.digest();
    }

    public static byte[] md5OfBytes(byte[] input) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        md.update(input);
        return md.digest();
    }

    public static String toHexString(byte[] buffer) {
        StringBuffer strbuf = new StringBuffer();

        for (int i = 0; i < buffer.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, so -1 prints as "ff".
            // Single-digit values get a leading zero, so 0x0A becomes "0a" and every byte yields
            // exactly two characters.
            if (Integer.toHexString(0xFF & buffer[i]).length() == 1) {
                strbuf.append("0");
            }
            strbuf.append(Integer.toHexString(0xFF & buffer[i]));
        }

        return strbuf.toString();
    }
    
    /**
     * Expects an even-length string of hex digits. An odd length makes charAt(i+1) throw on the
     * last pair. "0aff" becomes {0x0A, (byte) 0xFF}.
     */
    public static byte[] fromHexString(String input) {
        byte[] result = new byte[input.length() / 2];
        
        for (int i = 0; i < input.length(); i += 2) {
            int left = Character.digit(input.charAt(i), 16);
            int right = Character.digit(input.charAt(i+1), 16);
            result[i / 2] = (byte)((left << 4) + right);
        }
        
        return result;
    }

    /**
     * Reads in 16 KB chunks until end of stream and returns everything read. The stream is not
     * closed here, so the caller still owns it.
     */
    public static byte[] readStream(InputStream inputStream)
            throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024 * 16;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        byteBuffer.flush();
        byte[] result = byteBuffer.toByteArray();
        return result;
    }

    public static byte[] bitmapToPng(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect. The bitmap is recycled only
        // after compress has finished reading it.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        if (recycle) {
            bitmap.recycle();
        }
        byte[] result = byteArrayOutputStream.toByteArray();

        try {
            byteArrayOutputStream.close();
        } catch (Exception e) {
            // failed to close
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null only if UTF-8 is reported as unsupported. Otherwise this behaves exactly like
     * the charset variant.
     */
    public static String buildQueryString(ArrayList<NameValuePair2> params) {
        try {
            return buildQueryStringWithCharset(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    public static String buildQueryStringWithCharset(ArrayList<NameValuePair2> params, String charset)
            throws UnsupportedEncodingException {
        StringBuilder queryString = new StringBuilder();

        // Joins pairs as name=value with "&" between them, and an empty list gives "". URLEncoder
        // encodes spaces as "+", so ("a b", "c&d") becomes "a+b=c%26d".
        for (int i = 0; i < params.size(); i++) {
            NameValuePair2 pair = params.get(i);
            if (i != 0) {
                queryString.append("&");
            }
            queryString.append(URLEncoder.encode(pair.getName(), charset));
            queryString.append("=");
            queryString.append(URLEncoder.encode(pair.getValue(), charset));
        }

        return queryString.toString();
    }

    /**
     * Returns null for a null input or if any segment lacks "=". The empty string also gives null,
     * because it splits into one segment with no "=". When a key repeats, the last value wins.
     */
    public static HashMap<String, String> parseQueryString(String queryString) {
        if (queryString == null) {
            return null;
        }

        HashMap<String, String> params = new HashMap<String, String>();

        for (String param : queryString.split("&")) {
            int index = param.indexOf("=");
            if (index < 0) {
                return null;
            }

            try {
                String key = URLDecoder.decode(param.substring(0, index), "UTF-8");
                String value = URLDecoder.decode(param.substring(index + 1), "UTF-8");
                params.put(key, value);
            } catch (UnsupportedEncodingException e) {
                return null;
            }
        }

        return params;
    }

    public static int calculateInSampleSize(
            int imageWidth, int imageHeight, int reqWidth, int reqHeight) {
        int inSampleSize = 1;

        // When either dimension exceeds its target, the ratio is taken from the smaller image
        // dimension and rounded. For a 1000x500 image with a 200x200 target, the height wins and
        // 500/200 = 2.5 rounds to 3.
        if (imageHeight > reqHeight || imageWidth > reqWidth) {
            if (imageWidth > imageHeight) {
                inSampleSize = Math.round((float) imageHeight / (float) reqHeight);
            } else {
                inSampleSize = Math.round((float) imageWidth / (float) reqWidth);
            }
        }
        return inSampleSize;
    }

    /**
     * Returns an array of exactly the given length filled from a fresh SecureRandom, and a length
     * of 0 gives an empty array.
     */
    public static byte[] randomBytes(int length) {
        SecureRandom random = new SecureRandom();
        byte chars[] = new byte[length];
        random.nextBytes(chars);
        return chars;
    }

}
