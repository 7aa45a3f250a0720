/*
 * Sends one POST request with the given headers and a UTF-8 body, and reads the whole response
 * body back as UTF-8 text; the connection is always disconnected, whether the call returns or
 * throws.
 */
package com.beltetec.sdk.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpClient {
    /**
     * POSTs body to url with the given headers and returns the response body. Throws IOException
     * when the server cannot be reached or answers with an error status.
     */
    public static String send(String url, Map headers, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            for (Object key : headers.keySet()) {
                // Headers is a raw Map, so a key or value that is not a String throws
                // ClassCastException here.
                connection.setRequestProperty((String) key, (String) headers.get(key));
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Integer division keeps only the class of the status: 200 and 204 give 2 and pass,
            // while 404 gives 4 and throws before any body is read.
            if (status / 100 != 2) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Reads 4096-byte chunks until read returns -1, so a body of any length is
                // collected.
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    result.write(buffer, 0, n);
                }
                return result.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
