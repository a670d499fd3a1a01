/*
 * Performs blocking HTTP GET and POST calls through Apache HttpClient and turns the result into a
 * plain holder of status, headers and body. Failures become HttpException with numeric codes.
 * fetchString goes through executeRequestWithParams, which encodes name/value parameters into a
 * form body for POST or a query string for GET. It then calls executeRequest, which builds a fresh
 * client with the given timeouts, sends the request, reads the whole body into memory and shuts
 * the client down. Method 0 means GET and 1 means POST throughout.
 */
package com.netease.ps.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

public class HttpRequests {
    /**
     * Codes raised in this file: 1 unsupported encoding, 2 non-200 status in fetchString, 3 I/O or
     * security failure, 4 unverified SSL peer, 5 protocol error or a GET with both parameters and
     * a query string, 6 I/O while encoding a form, 7 unknown method, 8 illegal state.
     */
    public final static class HttpException extends Exception {
        private int errorCode;
        private String errorMessage;

        public HttpException(int errorCode, String errorMessage) {
            // getMessage() carries only the code, for example "Error Code: 5"; the detail text is
            // kept in errorMessage.
            super("Error Code: " + errorCode);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public int getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Filled by executeRequest. body is null when the response has no entity, and headers hold one
     * value per name.
     */
    public final static class HttpResponse2 {
        public int statusCode;
        public HashMap<String, String> headers;
        public byte[] body;
    }

    /**
     * A new DefaultHttpClient is created for each call and shut down in the finally block, so no
     * connection is reused between calls. Both timeouts are in milliseconds and go to the connect
     * and socket-read parameters.
     */
    public static HttpResponse2 executeRequest(int method, String url, HashMap<String, String> headers, byte[] body,
                                               int connectTimeout, int readTimeout) throws HttpException {
        HttpClient httpClient = null;
        HttpUriRequest httpRequest = null;
        HttpResponse httpResponse = null;

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParams, readTimeout);
        httpClient = new DefaultHttpClient(httpParams);

        switch (method) {
            // POST
            case 1:
                HttpPost httpPost = new HttpPost(url);
                // An empty array is treated like null, so the POST is sent with no entity.
                if (body != null && body.length != 0) {
                    ByteArrayEntity byteEntity = new ByteArrayEntity(body);
                    httpPost.setEntity(byteEntity);
                }
                httpRequest = httpPost;
                break;

            // GET
            case 0:
                httpRequest = new HttpGet(url);
                break;

            default:
                throw new HttpException(7, method + " is not a valid request method");
        }

        // setHeader replaces any header of the same name already on the request instead of adding
        // a second one.
        if (headers != null && headers.size() > 0) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpRequest.setHeader(entry.getKey(), entry.getValue());
            }
        }

        try {
            httpResponse = httpClient.execute(httpRequest);

            int responseCode = httpResponse.getStatusLine().getStatusCode();
            byte[] responseBody = null;
            // The whole body is buffered by StreamUtil.readStream, so a large response is held
            // fully in memory.
            InputStream responseStream = httpResponse.getEntity() != null ? httpResponse.getEntity().getContent() : null;
            if (responseStream != null) {
                responseBody = StreamUtil.readStream(responseStream);
            }

            HttpResponse2 response = new HttpResponse2();
            response.statusCode = responseCode;
            response.body = responseBody;
            response.headers = new HashMap<>();

            Header[] responseHeaders = httpResponse.getAllHeaders();
            // A later header with the same name overwrites an earlier one in the map; for example,
            // two Set-Cookie headers leave only the second.
            for (Header header : responseHeaders) {
                response.headers.put(header.getName(), header.getValue());
            }
            return response;
        } catch (SSLPeerUnverifiedException e) {
            Logger.logThrowable(e);
            throw new HttpException(4, e.getMessage());
        } catch (ClientProtocolException e) {
            Logger.logThrowable(e);
            throw new HttpException(5, e.getMessage());
        } catch (IOException e) {
            Logger.logThrowable(e);
            throw new HttpException(3, e.getMessage());
        } catch (SecurityException e) {
            // A SecurityException is reported with the same code 3 as an I/O failure.
            Logger.logThrowable(e);
            throw new HttpException(3, e.getMessage());
        } catch (IllegalStateException e) {
            Logger.logThrowable(e);
            throw new HttpException(8, e.getMessage());
        } finally {
            // This runs after a success or a failure. The body and headers have already been
            // copied out by then, so the returned holder does not depend on the connection.
            httpClient.getConnectionManager().shutdown();
        }
    }

    /**
     * Only methods 0 and 1 are accepted; any other value fails with code 7 before executeRequest
     * is reached.
     */
    public static HttpResponse2 executeRequestWithParams(int method, String url, HashMap<String, String> headers,
                                                         ArrayList<NameValuePair> dataParams, int connectTimeout, int readTimeout)
            throws HttpException {
        String finalUrl = url;
        byte[] httpBody = null;

        // 1: POST, 0: GET
        if (method == 1) {
            if (dataParams != null && dataParams.size() != 0) {
                try {
                    // Form-encodes the pairs as UTF-8 name=value&... and keeps only the resulting
                    // bytes as the POST body; the form entity's content type is not carried over.
                    UrlEncodedFormEntity formEncode = new UrlEncodedFormEntity(dataParams, "UTF-8");
                    httpBody = StreamUtil.readStream(formEncode.getContent());
                } catch (UnsupportedEncodingException e) {
                    Logger.logThrowable(e);
                    throw new HttpException(1, e.getMessage());
                } catch (IOException e) {
                    Logger.logThrowable(e);
                    throw new HttpException(6, e.getMessage());
                }
            }
        } else if (method == 0) {
            if (dataParams != null && dataParams.size() != 0) {
                // A URL that already has a query string is rejected rather than merged. For
                // example, "/a?x=1" with parameters gives code 5, while "/a" with [k=v] becomes
                // "/a?k=v".
                if (!url.contains("?")) {
                    finalUrl = finalUrl + "?" + buildQueryString(dataParams);
                } else {
                    throw new HttpException(5, "data and query string are exclusive in GET method");
                }
            }
        } else {
            throw new HttpException(7, method + " is not a valid request method");
        }

        // For GET, httpBody stays null; for POST, finalUrl is the url unchanged.
        return executeRequest(method, finalUrl, headers, httpBody, connectTimeout, readTimeout);
    }

    /**
     * Joins the pairs as name=value separated by "&", URL-encoding both sides as UTF-8, so a space
     * becomes "+". For example, [(q, "a b"), (n, "1")] gives "q=a+b&n=1". An empty list gives an
     * empty string.
     */
    public static String buildQueryString(ArrayList<NameValuePair> pairs) {
        StringBuilder urlb = new StringBuilder();
        for (int i = 0; i < pairs.size(); i++) {
            NameValuePair pair = pairs.get(i);
            // A separator goes before every pair except the first.
            if (i != 0)
                urlb.append("&");
            try {
                urlb.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                urlb.append("=");
                urlb.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Logger.logThrowable(e);
                // UTF-8 is a charset every Java platform must support, so this branch should not
                // be reached in practice.
                return null;
            }
        }
        return urlb.toString();
    }

    /**
     * Chooses the separator by whether a "?" is already present, and appends query as given
     * without encoding it. For example, ("/a?x=1", "y=2") gives "/a?x=1&y=2".
     */
    public static String appendQuery(String url, String query) {
        if (url.contains("?")) {
            return url + "&" + query;
        } else {
            return url + "?" + query;
        }
    }

    /**
     * 请求一个字符串，响应码不为200时抛出异常
     *
     * @param method         请求方式，1为POST，0为GET
     * @param url            要请求的URL字符串
     * @param headers        请求头
     * @param dataParams     请求参数
     * @param connectTimeout 连接超时
     * @param readTimeout    读取超时
     * @return 请求返回的字符串
     */
    public static String fetchString(int method, String url, HashMap<String, String> headers,
                                     ArrayList<NameValuePair> dataParams, int connectTimeout, int readTimeout) throws HttpException {
        HttpResponse2 response = executeRequestWithParams(method, url, headers, dataParams, connectTimeout, readTimeout);
        // Only exactly 200 counts as success; other 2xx codes such as 204 also raise code 2.
        if (response.statusCode != HttpURLConnection.HTTP_OK) {
            throw new HttpException(2, "response code is " + response.statusCode);
        }
        // Decodes the bytes with the platform default charset, which is UTF-8 on Android.
        return new String(response.body);
    }
}
