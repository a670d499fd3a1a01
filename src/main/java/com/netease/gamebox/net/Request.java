/*
 * Plain holder that Crypt hands to the native encryptor and reads back, with headers kept as
 * parallel key and value arrays.
 */
package com.netease.gamebox.net;

import java.util.HashMap;

public class Request {
    public String url;
    public String method;
    public String[] header_keys;
    public String[] header_values;
    public byte[] body;

    protected HashMap<String, String> toHeaderMap() {
        HashMap<String, String> headerMap = null;
        // Returns null, not an empty map, when there are no keys; a repeated key keeps its last
        // value.
        if(header_keys != null && header_keys.length > 0) {
            headerMap = new HashMap<String, String>();
            for (int i = 0; i < header_keys.length; i++) {
                headerMap.put(header_keys[i], header_values[i]);
            }
        }
        return headerMap;
    }

    protected int httpMethodCode() {
        int type;

        // Matching is case-sensitive; the results mirror HttpClient2's GET_METHOD and POST_METHOD,
        // with -1 for anything else.
        if ("GET".equals(method)) {
            type = 0;
        } else if ("POST".equals(method)) {
            type = 1;
        } else {
            type = -1;
        }
        return type;
    }

}
