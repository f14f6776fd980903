/*
 * Runs OnlineMetadataTask against local servers and checks the listener calls it makes. lookUp
 * records each callback in answers, results as objects and errors as "url code" strings, and waits
 * until the last answer is not an error string. One test reads listener counts, bitrate and title
 * from a ShoutcastStandIn with one client connected; the other expects one error code for an HTML
 * page and another once that server is stopped.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/** A live stream's status page, read from the Shoutcast stand-in, and the errors its listeners expect. */
@RunWith(RobolectricTestRunner.class)
public class OnlineMetadataTaskTest {
    private final List<Object> answers = new ArrayList<>();

    private AudioResult lookUp(String url) throws Exception {
        new OnlineMetadataTask(new OnlineMetadataTask.LoadListener() {
            @Override
            public void onLoaded(AudioResult result) {
                answers.add(result);
            }

            @Override
            public void onError(String failedUrl, int code) {
                answers.add(failedUrl + " " + code);
            }
        }).execute(url);
        // Waits up to 5 s. An error string alone keeps it waiting, so it stops at a result or at
        // the null that follows an error in the second test, and the cast then returns that
        // answer.
        for (int i = 0; i < 500 && (answers.isEmpty() || answers.get(answers.size() - 1) instanceof String); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AudioResult) answers.get(answers.size() - 1);
    }

    @Test
    public void readsTheStreamsStatusAndListeners() throws Exception {
        // The title, 50 and 128 come back in the result as song title, max listeners and bitrate.
        ShoutcastStandIn server = new ShoutcastStandIn(0, new byte[]{1, 2, 3}, "Friday lecture", 50, 128);
        server.start();
        try {
            String live = "http://127.0.0.1:" + server.getPort() + "/live";
            // Opens the stream and reads one byte so one listener is connected during the lookup;
            // it disconnects only afterwards, so each listener count reads 1.
            HttpURLConnection listener = (HttpURLConnection) new URL(live).openConnection();
            listener.getInputStream().read();
            AudioResult result = lookUp(live);
            listener.disconnect();
            assertEquals(1, result.status);
            assertEquals(1, result.currentListeners);
            assertEquals(1, result.peakListeners);
            assertEquals(50, result.maxListeners);
            assertEquals(1, result.uniqueListeners);
            assertEquals(128, result.bitrate);
            assertEquals("Friday lecture", result.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aPageThatIsNoStatusPageOrNoServerIsReportedWithTheUrl() throws Exception {
        com.sun.net.httpserver.HttpServer page = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/live";
        assertNull(lookUp(url));
        // A 200 page that is not a status page is reported with code -3; after the server stops,
        // the same URL is reported with -1.
        assertEquals(url + " -3", answers.get(0));
        page.stop(0);

        answers.clear();
        assertNull(lookUp(url));
        assertEquals(url + " -1", answers.get(0));
    }
}
