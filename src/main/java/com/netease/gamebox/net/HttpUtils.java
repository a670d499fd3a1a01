/*
 * Builds URL-encoded name=value strings for query strings and POST bodies, and reads an input
 * stream fully into a byte array.
 */
package com.netease.gamebox.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class HttpUtils {

    /**
     * Returns null only if the UTF-8 encoding is rejected.
     */
    static String buildQuery(ArrayList<NameValuePair2> params) {
        String query = null;
        try {
            query = buildQuery(params, "UTF-8");
        }catch(UnsupportedEncodingException e) {
            //ignore
        }
        return query;
    }

    static String buildQuery(ArrayList<NameValuePair2> params, String charset) throws UnsupportedEncodingException {
        StringBuilder query = new StringBuilder();
        NameValuePair2 param;
        // Pairs are joined with & and no leading separator; an empty list gives an empty string,
        // and every name and value must be non-null for URLEncoder.
        for (int loc = 0; loc < params.size(); loc++) {
            param = params.get(loc);
            if (loc != 0) {
                query.append("&");
            }
            query.append(URLEncoder.encode(param.getName(), charset));
            query.append("=");
            query.append(URLEncoder.encode(param.getValue(), charset));
        }
        return query.toString();
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] buffer = new byte[16*1024];

        int len;

        // Reads in 16 KiB chunks until end of stream; the stream is left open for the caller to
        // close.
        while((len = is.read(buffer, 0, buffer.length)) != -1) {
            output.write(buffer, 0, len);
        }

        output.flush();

        return output.toByteArray();
    }

}
