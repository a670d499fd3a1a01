/*
 * Runs HttpClient2.request against a local JDK HttpServer that echoes the method, raw query and
 * body of each request, so the tests can see where parameters end up and which HttpException error
 * codes come back. A new server is started before each test and stopped after it, and base points
 * at its /api path.
 */
package com.netease.gamebox.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpClient2Test {
    private HttpServer server;
    private String base;

    /**
     * Answers every request with status 201 and "METHOD query|body".
     */
    @Before
    public void startServer() throws IOException {
        // Port 0 takes any free port; the real one is read back when base is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String body = new String(HttpUtils.readAll(exchange.getRequestBody()), "UTF-8");
                // getRawQuery is null when there is no query, so the reply then holds the word
                // null, as the POST check expects.
                byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + "|" + body).getBytes("UTF-8");
                // 201 rather than 200 checks that the status code is passed through as it arrives.
                exchange.sendResponseHeaders(201, reply.length);
                OutputStream out = exchange.getResponseBody();
                out.write(reply);
                out.close();
            }
        });
        server.start();
        // The "/" context also serves /api, so every request reaches the handler.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private ArrayList<NameValuePair2> params() {
        ArrayList<NameValuePair2> params = new ArrayList<NameValuePair2>();
        params.add(new BasicNameValuePair("a", "1"));
        // The space is form-encoded as a plus sign, giving b=x+y.
        params.add(new BasicNameValuePair("b", "x y"));
        return params;
    }

    @Test
    public void getPutsParamsInQueryAndPostInBody() throws Exception {
        HttpClient2.HttpResult get = HttpClient2.request(HttpClient2.GET_METHOD, base, new HashMap<String, String>(), params(), 5000, 5000);
        assertEquals(201, get.statusCode);
        // GET puts the parameters in the query and sends no body.
        assertEquals("GET a=1&b=x+y|", new String(get.body, "UTF-8"));

        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-type", "application/x-www-form-urlencoded");
        HttpClient2.HttpResult post = HttpClient2.request(HttpClient2.POST_METHOD, base, headers, params(), 5000, 5000);
        // POST sends them as the body and leaves no query.
        assertEquals("POST null|a=1&b=x+y", new String(post.body, "UTF-8"));
    }

    @Test
    public void errorCodes() {
        // For GET, a URL that already carries a query gives code 4.
        assertErrorCode(4, HttpClient2.GET_METHOD, base + "?q=1");
        // A method value of 7 gives code 5.
        assertErrorCode(5, 7, base);
        server.stop(0);
        // With the server stopped the connection fails, which gives code 3.
        assertErrorCode(3, HttpClient2.GET_METHOD, base);
    }

    private void assertErrorCode(int code, int method, String url) {
        try {
            // Headers are null here, so request must handle missing headers before it fails.
            HttpClient2.request(method, url, null, params(), 5000, 5000);
            // Reached only when request returns without throwing.
            fail("no HttpException for code " + code);
        } catch (HttpClient2.HttpException e) {
            assertEquals(code, e.getErrorCode());
        }
    }
}
