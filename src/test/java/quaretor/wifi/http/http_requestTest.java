/*
 * Checks that http_request posts a webhook's values as a JSON body. A local HttpServer records the
 * request method and body for the trigger path in a future, and the test then waits on that
 * future. The JSON must hold exactly value1 and value2, taken in order from the array passed to
 * prepare_data.
 */
package quaretor.wifi.http;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class http_requestTest {

    @Test
    public void webhookValuesArePostedAsJson() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        CompletableFuture<String> body = new CompletableFuture<>();
        server.createContext("/trigger/k3connect-self-unlocking/with/key/k1", ex -> {
            String got = ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Length -1 sends a 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
            // Completed only after the reply is sent, so the request has finished by the time the
            // test reads it.
            body.complete(got);
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/trigger/k3connect-self-unlocking/with/key/k1";
            new http_request(url).prepare_data("POST", new String[]{"Front door", "2024-01-02 03:04:05"});

            // Waits at most 10 seconds, so a request that never arrives fails the test instead of
            // blocking it.
            String got = body.get(10, TimeUnit.SECONDS);
            assertEquals("POST", got.substring(0, 4));
            // Skips "POST " (method plus space) to reach the body.
            JsonObject json = JsonParser.parseString(got.substring(5)).getAsJsonObject();
            assertEquals("Front door", json.get("value1").getAsString());
            assertEquals("2024-01-02 03:04:05", json.get("value2").getAsString());
            // Two strings give exactly two keys, with no extra fields.
            assertEquals(2, json.size());
        } finally {
            // Stops the server with no delay, even when an assertion above has failed.
            server.stop(0);
        }
    }
}
