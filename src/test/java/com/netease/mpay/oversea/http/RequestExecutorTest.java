/*
 * Sends requests through RequestExecutor with a new ResponseCallback and reads the status code and
 * body from the callback that execute returns. The three cases are an unreachable port, an unknown
 * path on SdkServer, and a GET to a page the test registers.
 */
package com.netease.mpay.oversea.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

import stub.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class RequestExecutorTest {

    private static ResponseCallback post(String url) {
        // POST with an empty byte body and a null third RequestSpec argument.
        return new RequestExecutor(new RequestSpec(url, "POST", null, new byte[0])).execute(new ResponseCallback());
    }

    @Test
    public void unreachableServerReportsNegativeCode() throws Exception {
        // Binding to port 0 and closing the socket yields a port that was just free, so nothing is
        // expected to listen there.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();

        // The failed connection must come back as the status code -105, not as a thrown exception.
        assertEquals(-105, post("http://127.0.0.1:" + port + "/login/guest").getStatusCode());
    }

    @Test
    public void httpErrorAnswerReportsStatusAndBody() throws Exception {
        SdkServer server = new SdkServer();
        server.start(0);
        try {
            ResponseCallback response = post(server.url() + "/no/such/path");

            assertEquals(404, response.getStatusCode());
            // The body is the assertion message, so a failure shows what the server answered.
            assertTrue(response.getBody(), response.getBody().contains("no endpoint /no/such/path"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void getRequestIsSentAsGet() throws Exception {
        SdkServer server = new SdkServer();
        server.start(0);
        try {
            // The page reads the "who" query parameter, so the body shows that the query string
            // reached the server.
            server.handlePage("hello", q -> "<p>hello " + q.get("who") + "</p>");
            // A GET with a null body.
            ResponseCallback response = new RequestExecutor(new RequestSpec(server.url() + "/hello?who=game", "GET", null, null))
                    .execute(new ResponseCallback());

            assertEquals(200, response.getStatusCode());
            assertEquals("<p>hello game</p>", response.getBody());
        } finally {
            server.stop();
        }
    }
}
