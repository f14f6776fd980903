/*
 * Fetches the status page beside a stream URL in the background, splits its body into seven
 * comma-separated fields and delivers an AudioResult on the UI thread. url and errorCode are set
 * during the background work and read in onPostExecute to build the error report.
 */
package com.obvirel.ustadzzainabukautsar.offline;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html, whose body holds
 * "current,status,peak,max,unique,bitrate,song title". On failure the listener is told the URL
 * and a code (-1 unreachable, -2 cancelled, -3 not a status page), then gets a null result.
 */
public class OnlineMetadataTask extends MetadataTask {

    public interface LoadListener {
        void onLoaded(AudioResult result);

        void onError(String url, int code);
    }

    private final LoadListener listener;
    private String url;
    private int errorCode;

    public OnlineMetadataTask(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        url = (String) urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast answers its status page to browsers only.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = -1;
                return null;
            }
            String page;
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            return parse(page);
        } catch (IOException e) {
            errorCode = -1;
            return null;
        }
    }

    private AudioResult parse(String page) {
        // The page is lowercased only to find the tags in any case.
        int start = page.toLowerCase(java.util.Locale.ROOT).indexOf("<body>");
        int end = page.toLowerCase(java.util.Locale.ROOT).indexOf("</body>");
        // The limit of 7 leaves commas in the title: "<body>12,1,40,100,9,128,A, B</body>" gives
        // songTitle "A, B". A page without both tags gives an empty array.
        String[] values = start >= 0 && end > start ? page.substring(start + 6, end).split(",", 7) : new String[0];
        if (values.length < 7) {
            errorCode = -3;
            return null;
        }
        try {
            AudioResult result = new AudioResult();
            // Any non-number among the first six fields, such as an empty one, makes the page
            // count as not a status page.
            result.currentListeners = Integer.parseInt(values[0].trim());
            result.status = Integer.parseInt(values[1].trim());
            result.peakListeners = Integer.parseInt(values[2].trim());
            result.maxListeners = Integer.parseInt(values[3].trim());
            result.uniqueListeners = Integer.parseInt(values[4].trim());
            result.bitrate = Integer.parseInt(values[5].trim());
            result.songTitle = values[6].trim();
            return result;
        } catch (NumberFormatException e) {
            errorCode = -3;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A failure reports onError first and then onLoaded with null, so a listener sees both
        // calls.
        if (result == null) {
            listener.onError(url, errorCode);
        }
        listener.onLoaded((AudioResult) result);
    }

    @Override
    protected void onCancelled(Object result) {
        // A cancelled task reports -2 and never calls onLoaded.
        listener.onError(url, -2);
    }
}
