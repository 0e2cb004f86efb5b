// Stand-in for DataDroid's com.foxykeep.datadroid.network.NetworkConnection: one HTTP call through HttpURLConnection.
package com.foxykeep.datadroid.network;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Only the URL, method, form parameters and headers can be set on this stub, whereas DataDroid's
 * NetworkConnection also lets the caller set things such as gzip handling, credentials, a raw POST
 * body and the user agent.
 */
public final class NetworkConnection {

    /**
     * This stub offers only GET and POST, while DataDroid's Method also has PUT and DELETE.
     */
    public enum Method {
        GET, POST
    }

    public static final class ConnectionResult {
        public final Map<String, List<String>> headerMap;
        public final String body;

        public ConnectionResult(Map<String, List<String>> headerMap, String body) {
            this.headerMap = headerMap;
            this.body = body;
        }
    }

    private static final int TIMEOUT_MS = 10000;

    private final Context context;
    private final String url;
    private Method method = Method.GET;
    private HashMap<String, String> parameters;
    private HashMap<String, String> headers;

    public NetworkConnection(Context context, String url) {
        if (url == null) {
            throw new IllegalArgumentException("url must not be null");
        }
        this.context = context;
        this.url = url;
    }

    public void setMethod(Method method) {
        this.method = method != null ? method : Method.GET;
    }

    public void setParameters(HashMap<String, String> parameters) {
        this.parameters = parameters;
    }

    public void setHeaderList(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public ConnectionResult execute() throws ConnectionException {
        String query = formEncode(parameters);
        String target = url;
        if (method == Method.GET && query.length() > 0) {
            target += (url.indexOf('?') >= 0 ? "&" : "?") + query;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(target).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (method == Method.POST) {
                byte[] body = query.getBytes("UTF-8");
                if (connection.getRequestProperty("Content-Type") == null) {
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                }
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new ConnectionException("HTTP " + status + " for " + url, status);
            }
            String body = read(connection.getInputStream());
            return new ConnectionResult(connection.getHeaderFields(), body);
        } catch (IOException e) {
            throw new ConnectionException(e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String formEncode(HashMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=');
                if (param.getValue() != null) {
                    sb.append(URLEncoder.encode(param.getValue(), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), "UTF-8");
        } finally {
            in.close();
        }
    }
}
