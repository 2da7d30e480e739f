/*
 * Sends one HTTP request and returns the whole reply as a JSDLData. multipartRequest opens the
 * connection, turning https into http when needhttp is set, and adds the session Token header
 * followed by the caller's headers. For POST only, it writes params as a multipart/form-data body.
 * It then reads the full body, from the error stream when the status is 400 or higher, and stores
 * the status, body and header fields. needhttp and Token are static, so every caller shares them,
 * and Token must be set before any request that needs a session.
 */
package com.evtavik.malek.kongere;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the app's requests: params as multipart/form-data fields, headers as request headers.
 */
public class JSDL {
    /**
     * When true, a request for an https:// address goes out over http://.
     */
    public static boolean needhttp = false;
    /**
     * The session token from the login; every request carries it once it is set.
     */
    public static String Token = "";

    public static JSDLData multipartRequeststatic(String url, HashMap<String, String> params, HashMap<String, String> headers, String method) throws IOException {
        return multipartRequest(url, params, headers, method);
    }

    /**
     * Returns the reply whatever its status; a connection that fails throws.
     */
    public static JSDLData multipartRequest(String url, HashMap<String, String> params, HashMap<String, String> headers, String method) throws IOException {
        if (needhttp && url.startsWith("https://")) {
            url = "http://" + url.substring("https://".length());
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setUseCaches(false);
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod(method);
            // An empty token means no login yet, so the header is left off. The caller's headers
            // are set afterwards, so a header named Token in that map replaces the session value.
            // The headers map is iterated, so it must not be null.
            if (!Token.equals("")) {
                connection.setRequestProperty("Token", Token);
            }
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // Any method other than POST sends no body, and params are then never read.
            if (method.equals("POST")) {
                // The boundary comes from the clock, so each request gets a fresh one.
                String boundary = "----" + System.currentTimeMillis();
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                StringBuilder form = new StringBuilder();
                for (Map.Entry<String, String> param : params.entrySet()) {
                    // Each field is written as a boundary line, a Content-Disposition line naming
                    // the field, a blank line, then the raw value and CRLF.
                    form.append("--").append(boundary).append("\r\n")
                            .append("Content-Disposition: form-data; name=\"").append(param.getKey()).append("\"\r\n\r\n")
                            .append(param.getValue()).append("\r\n");
                }
                // A boundary followed by "--" closes the form, and the server reads no further
                // parts.
                form.append("--").append(boundary).append("--\r\n");
                OutputStream out = connection.getOutputStream();
                // UTF-8 keeps non-ASCII field values intact on the wire.
                out.write(form.toString().getBytes("UTF-8"));
                out.close();
            }
            JSDLData data = new JSDLData();
            // getResponseCode sends the request and waits for the status. A failed connection
            // throws IOException here, which reaches the caller after the finally block
            // disconnects.
            data.rcode = connection.getResponseCode();
            // The error stream can be null when the server sent no body. The body then stays the
            // empty string.
            InputStream in = data.rcode < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) != -1) {
                    body.write(buf, 0, len);
                }
                in.close();
            }
            data.body = body.toString("UTF-8");
            data.headers = connection.getHeaderFields();
            // isok only records that a reply arrived, even for a 4xx or 5xx status, so callers
            // must still check rcode.
            data.isok = true;
            return data;
        } finally {
            // Runs on the normal return and on any exception, so the connection is released either
            // way.
            connection.disconnect();
        }
    }
}
