/*
 * Sends HTTP GET or POST requests over HttpURLConnection and gathers the status, headers and body
 * into an HttpResult. request turns parameters into a URL-encoded body or query string and then
 * calls sendRequest. sendRequest can pass everything through Crypt, opens the connection (with a
 * TLS socket factory for https URLs), writes the body and reads the reply. When encrypted, it
 * replaces the result with the decrypted one. Failures inside the connection block surface as an
 * HttpException carrying a numeric code.
 */
package com.netease.gamebox.net;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;

import com.netease.gamebox.api.PinnedSocketFactory;

public class HttpClient2 {

    public final static int     GET_METHOD      = 0;
    public final static int     POST_METHOD     = 1;

    /**
     * Plain holder filled by sendRequest; body stays null when the connection offers no stream,
     * and headers may be null after decryption when no headers come back.
     */
    public static final class HttpResult {
        public int statusCode;
        public HashMap<String, String> headers;
        public byte[] body;
    }

    public static final class HttpException extends Exception {
        private int errorCode;
        private String errorMessage;

        public int getErrorCode() {
            return errorCode;
        }

        /**
         * The exception message carries only the code, e.g. "Error Code: 4"; the text is kept in
         * errorMessage.
         */
        public HttpException(int errorCode, String errorMessage) {
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    public static HttpResult request(int method, String url, HashMap<String, String> headers,
                                     ArrayList<NameValuePair2> params, int connectTimeout, int readTimeout) throws HttpException {


            // Same as the full overload with encryption turned off.
            return request(method, url, headers, params, connectTimeout, readTimeout, false);
    }

    public static HttpResult request(int method, String url, HashMap<String, String> headers,
                                     ArrayList<NameValuePair2> params, int connectTimeout, int readTimeout,
                                     boolean encrypted)
            throws HttpException {

        // body stays null for GET and for a POST without parameters, and sendRequest then writes
        // no body.
        byte[] body = null;
        if (method == POST_METHOD) {
            if (params != null && params.size() > 0) {
                try {
                    body = buildBody(params, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new HttpException(1, e.getMessage());
                }
            }
        } else if(method == GET_METHOD) {
            if(params != null && params.size() > 0) {
                // A URL that already has a query cannot take params as well; the call fails with
                // code 4 instead of merging them.
                if (url.contains("?")) {
                    throw new HttpException(4, "data and query string are exclusive in GET method");
                }
                url = url + "?" + HttpUtils.buildQuery(params);
            }
        } else {
            throw new HttpException(5, method + " is not a valid request method");
        }

        return sendRequest(method, url, headers, body,
                connectTimeout, readTimeout, encrypted);
    }

    protected static HttpResult sendRequest(
            int method,
            String url,
            HashMap<String, String> headers,
            byte[] body,
            int connectTimeout, int readTimeout,
            boolean encrypted) throws HttpException {

        // When encrypted, the method code is turned into "GET" or "POST", and Crypt rewrites url,
        // method, headers and body; the rest of this method sends whatever it returns.
        if (encrypted) {
            final Request request =
                    Crypt.encryptRequest(
                            url,
                            (method == 0) ? "GET" : "POST",
                            headers,
                            body);

            url = request.url;
            // httpMethodCode returns -1 for any other method text; in that case neither
            // setRequestMethod branch below runs and the connection keeps its default.
            method = request.httpMethodCode();
            headers = request.toHeaderMap();
            body = request.body;
        }

        try {
            HttpURLConnection connection;

            if (url.startsWith("https:")) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                // Null key managers, trust managers and random source make the context use the
                // platform defaults; its socket factory is then wrapped in PinnedSocketFactory and
                // set on the connection.
                sslContext.init(null, null, null);

                PinnedSocketFactory sf =
                        new PinnedSocketFactory(sslContext.getSocketFactory());

                HttpsURLConnection httpsConnection = (HttpsURLConnection) openConnection2(url, connectTimeout, readTimeout);
                httpsConnection.setSSLSocketFactory(sf);
                connection = httpsConnection;
            } else {
                connection = openConnection2(url, connectTimeout, readTimeout);
            }

            if (method == GET_METHOD) {
                connection.setRequestMethod("GET");
            } else if (POST_METHOD == method) {
                connection.setRequestMethod("POST");
            }

            // addRequestProperty appends rather than replaces, so these headers sit beside the
            // Accept-Charset set in openConnection2.
            if (headers != null && headers.size() > 0) {
                for (final String key : headers.keySet() ) {
                    connection.addRequestProperty(key, headers.get(key));
                }
            }

            // setDoOutput must come before getOutputStream; closing the stream finishes the body
            // before the response is read.
            if (body != null) {
                connection.setDoOutput(true);
                DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                wr.write(body);
                wr.close();
            }

            HttpResult result = new HttpResult();
            result.statusCode = connection.getResponseCode();

            // A -1 code means the reply was not valid HTTP; it is raised as an IOException and so
            // becomes code 3.
            if(result.statusCode == -1) {
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            InputStream is;
            // getInputStream throws for error statuses such as 404, so the error stream is read
            // instead; that stream may be null, which leaves body null.
            try {
                is = connection.getInputStream();
            } catch (IOException e) {
                is = connection.getErrorStream();
            }

            if (is != null) {
                result.body = HttpUtils.readAll(is);
            }

            result.headers = new HashMap<String, String>();

            Set<Map.Entry<String,List<String>>> headerFields = connection.getHeaderFields().entrySet();
            // Only one value per name is kept, because getHeaderField returns the last value when
            // a header repeats.
            for (Map.Entry<String,List<String>> entry: headerFields) {
                result.headers.put(entry.getKey(), connection.getHeaderField(entry.getKey()));
            }

            if (encrypted) {
                final Response response =
                        Crypt.decryptResponse(result.statusCode,
                                result.headers,
                                result.body);

                // Checks the decrypted status before it replaces the received one;
                // decryption has already run by this point.
                if (response.status_code == 1001) {
                    throw new HttpException(1001, "");
                }

                // toHeaderMap gives null when the decrypted response has no headers, so callers
                // must allow result.headers to be null.
                result.statusCode = response.status_code;
                result.headers    = response.toHeaderMap();
                result.body       = response.body;
            }

            return result;
        } catch (KeyManagementException e) {
            throw new HttpException(1002, e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new HttpException(1003, e.getMessage());
        } catch (SSLException e) {
            throw new HttpException(6, e.getMessage());
        } catch (UnsupportedEncodingException e) {
            throw new HttpException(1, e.getMessage());
        } catch (ProtocolException e) {
            throw new HttpException(4, e.getMessage());
        } catch (IllegalAccessError e) {
            throw new HttpException(3, e.getMessage());
        } catch (NullPointerException e) {
            throw new HttpException(9, e.getMessage());
        } catch (IOException e) {
            throw new HttpException(3, e.getMessage());
        } catch (IllegalStateException e) {
            throw new HttpException(2, e.getMessage());
        }

    }

    /**
     * Timeouts are in milliseconds, where 0 means wait without limit; caching is off so every call
     * reaches the server.
     */
    private static HttpURLConnection openConnection2(String url, int connectTimeout, int readTimeout) throws IOException {
        URL               urlObject   = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) urlObject.openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setUseCaches(false);
        conn.setDoInput(true);

        return conn;
    }

    private static byte[] buildBody(ArrayList<NameValuePair2> params, String charset) throws UnsupportedEncodingException {
        // The same charset drives both the percent-encoding and the byte conversion.
        String query = HttpUtils.buildQuery(params, charset);
        return query.getBytes(charset);
    }

}
