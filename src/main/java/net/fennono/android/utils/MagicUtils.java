/*
 * Sends HTTP requests and returns the reply body as a UTF-8 string. httpPost and upload first
 * build the whole request body in memory, then share open, write and read. open sets the method,
 * 20-second connect and read timeouts and the headers; write posts the bytes; read checks the
 * status and disconnects. Each public call catches and logs its exceptions, so callers see ""
 * alike for a network error, a non-2xx status and an empty body. Cachable also uses copy to stream
 * a download to a file.
 */
package net.fennono.android.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

/*
 | util class for HTTP: each call returns the reply body, or "" on any failure
 |
 */
public class MagicUtils {
    private static final int TIMEOUT = 20000;

    public static String httpPost(String url, Map<String, String> params, Map<String, String> headers) {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    if (body.length() > 0) body.append('&');
                    // Keys and values are URL-encoded and joined by '&' in map iteration order.
                    // {"name":"a b","pwd":"x"} gives "name=a+b&pwd=x", or the pairs in the other
                    // order. A null value is sent as an empty one.
                    body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                }
            }
            HttpURLConnection conn = open(url, "POST", headers);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            write(conn, body.toString().getBytes("UTF-8"));
            return read(conn);
        } catch (Exception e) {
            Log.d("FennoNo!", "httpPost " + url + " failed: " + e);
            return "";
        }
    }

    public static String httpGet(String url, Map<String, String> headers) {
        try {
            return read(open(url, "GET", headers));
        } catch (Exception e) {
            Log.d("FennoNo!", "httpGet " + url + " failed: " + e);
            return "";
        }
    }

    /**
     * Multipart post: params as plain fields, files maps a field name to a local path.
     */
    public static String upload(String url, Map<String, String> params, Map<String, String> headers, Map<String, String> files) {
        try {
            // The random suffix makes it unlikely that the boundary turns up inside a field value
            // or file bytes.
            String boundary = "----FennoNo" + UUID.randomUUID().toString().replace("-", "");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"\r\n\r\n" + (e.getValue() == null ? "" : e.getValue()) + "\r\n").getBytes("UTF-8"));
                }
            }
            if (files != null) {
                for (Map.Entry<String, String> e : files.entrySet()) {
                    File file = new File(e.getValue());
                    // Each file part carries only the file's base name and a generic binary type.
                    // Its bytes are read in whole into the in-memory body.
                    body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                            + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                    InputStream in = new FileInputStream(file);
                    copy(in, body);
                    in.close();
                    body.write("\r\n".getBytes("UTF-8"));
                }
            }
            // The closing boundary has two trailing dashes, which end the multipart body.
            body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
            HttpURLConnection conn = open(url, "POST", headers);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            write(conn, body.toByteArray());
            return read(conn);
        } catch (Exception e) {
            Log.d("FennoNo!", "upload " + url + " failed: " + e);
            return "";
        }
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // A null header value is sent as an empty one.
                conn.setRequestProperty(e.getKey(), e.getValue() == null ? "" : e.getValue());
            }
        }
        return conn;
    }

    private static void write(HttpURLConnection conn, byte[] data) throws Exception {
        // setDoOutput has to be set before getOutputStream, which otherwise refuses to give a
        // stream.
        conn.setDoOutput(true);
        OutputStream out = conn.getOutputStream();
        out.write(data);
        out.close();
    }

    private static String read(HttpURLConnection conn) throws Exception {
        try {
            // Only 200 to 299 yields a body: 204 / 100 is 2 and passes, while 302 / 100 is 3 and
            // returns "".
            if (conn.getResponseCode() / 100 != 2) return "";
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            copy(in, out);
            in.close();
            return out.toString("UTF-8");
        } finally {
            // Runs on both paths, so the connection is released even when reading fails.
            conn.disconnect();
        }
    }

    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buffer = new byte[8192];
        int n;
        // Reads 8 KB at a time until the end of the stream. Neither stream is closed here; that is
        // left to the caller.
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }
}
