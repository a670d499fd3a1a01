/*
 * Holds a status code, parallel header arrays and a body passed to and from the native decryptor.
 */
package com.netease.gamebox.net;

import java.util.HashMap;

public class Response {
    public int status_code;
    public String[] header_keys;
    public String[] header_values;
    public byte[] body;

    protected HashMap<String, String> toHeaderMap() {
        HashMap<String, String> headerMap = null;
        // Null comes back when there are no keys; with repeated keys the later value wins.
        if(header_keys != null && header_keys.length > 0) {
            headerMap = new HashMap<String, String>();
            for (int i = 0; i < header_keys.length; i++) {
                headerMap.put(header_keys[i], header_values[i]);
            }
        }
        return headerMap;
    }
}
