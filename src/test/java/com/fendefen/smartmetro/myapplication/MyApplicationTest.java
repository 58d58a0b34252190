/*
 * Checks that when the "smartmetro.backend" property is set, MyApplication.initHttpClient builds a
 * client that sends every host to that address and keeps path and query. A local HttpServer on a
 * free port echoes the request URI, so the response body shows exactly what arrived.
 */
package com.fendefen.smartmetro.myapplication;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

import okhttp3.Request;
import okhttp3.Response;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void backendSettingSendsEveryHostToIt() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoes the path and query as received, so the body is the request line's target.
            byte[] body = exchange.getRequestURI().toString().getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("smartmetro.backend", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            MyApplication.initHttpClient();
            Request request = new Request.Builder().url("https://api.transit.example/ucity/user/person/21/profile?a=1").build();
            try (Response response = MyApplication.httpClient.newCall(request).execute()) {
                // The other host was replaced, yet the path and the a=1 query arrived unchanged.
                assertEquals("/ucity/user/person/21/profile?a=1", response.body().string());
            }
        } finally {
            // Clears the property and stops the server so later tests do not inherit this backend.
            System.clearProperty("smartmetro.backend");
            server.stop(0);
        }
    }
}
