/*
 * Stand-in for the outside com.bombace.utils.WebConnection library, which no registry serves:
 * only the members that the app calls. It sends a real multipart/form-data POST over
 * HttpURLConnection and returns the reply's body.
 */
package com.bombace.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class WebConnection {

    private final URL url;
    private final String boundary = "----" + UUID.randomUUID();
    private HttpURLConnection connection;
    private OutputStream body;

    public WebConnection(String url) throws IOException {
        this.url = new URL(url);
    }

    public void connectForMultipart() throws IOException {
        connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        body = connection.getOutputStream();
    }

    public void addFormPart(String name, String value) throws IOException {
        write("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
                + value + "\r\n");
    }

    public void finishMultipart() throws IOException {
        write("--" + boundary + "--\r\n");
        body.close();
    }

    public String getResponse() throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void write(String text) throws IOException {
        body.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
