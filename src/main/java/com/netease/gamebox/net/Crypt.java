/*
 * Wraps a native cryptor so HTTP requests can be encrypted and responses decrypted. The static
 * block loads the native libraries, and then one cryptor handle is created for the whole process.
 * encryptRequest and decryptResponse copy a URL or status, a header map and a body into a Request
 * or Response. They pass that object, with the shared handle, to the native side and hand the same
 * object back for the caller to read its fields.
 */
package com.netease.gamebox.net;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Crypt {
    private static native String getCpuAbi();
    private static native long createCryptor();
    private static native boolean encrypt(long cryptor, Request request);
    private static native int decrypt(long cryptor, Response response);

    // Load the native crypto library built for the device's CPU ABI.
    static {
        // getcpuabi has to load first, because isArmeabiV7a calls its native getCpuAbi to choose
        // which crypto library to load next.
        System.loadLibrary("getcpuabi");

        if (isArmeabiV7a()) {
            System.loadLibrary("httpencryptv7a");
        } else {
            System.loadLibrary("httpencrypt");
        }
    }

    private static boolean isArmeabiV7a() {
        return getCpuAbi().startsWith("armeabi-v7a");
    }

    /**
     * Static initializers run in text order, so the libraries above are loaded before
     * createCryptor is called; every call below reuses this one handle.
     */
    public final static long cryptor = createCryptor();

    public static Request encryptRequest(String url,
                                         String method,
                                         HashMap<String, String> headers,
                                         byte[] body) {
        Request request = new Request();
        request.url = url;
        request.method = method;

        List<NameValuePair2> headerPairs = new ArrayList<NameValuePair2>();
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            // HashMap allows a null key, and HttpURLConnection reports the status line under one;
            // BasicNameValuePair throws on a null name, so such entries are dropped here.
            if(entry.getKey() == null) {
                continue;
            }
            headerPairs.add(new BasicNameValuePair(entry.getKey(),
                    entry.getValue()));
        }

        // Keys and values go into two parallel arrays of equal length, where index i of one
        // matches index i of the other.
        final int headerCount = headerPairs.size();
        request.header_keys = new String[headerCount];
        request.header_values = new String[headerCount];

        for (int i = 0; i < headerCount; i++) {
            request.header_keys[i] = headerPairs.get(i).getName();
            request.header_values[i] = headerPairs.get(i).getValue();
        }

        request.body = body;

        encrypt(cryptor, request);

        return request;
    }

    public static Response decryptResponse(int statusCode,
                                   HashMap<String, String> headers,
                                   byte[] body) {
        Response response = new Response();
        response.status_code = statusCode;

        List<NameValuePair2> headerPairs = new ArrayList<NameValuePair2>();
        for (Map.Entry<String, String> entry: headers.entrySet()) {
            if(entry.getKey() == null) {
                continue;
            }
            headerPairs.add(new BasicNameValuePair(entry.getKey(),
                    entry.getValue()));
        }

        final int headerCount = headerPairs.size();
        response.header_keys = new String[headerCount];
        response.header_values = new String[headerCount];

        for (int i = 0; i < headerCount; i++) {
            response.header_keys[i] = headerPairs.get(i).getName();
            response.header_values[i] = headerPairs.get(i).getValue();
        }

        response.body = body;

        decrypt(cryptor, response);
        return response;
    }

}
