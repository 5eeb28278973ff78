// Stand-in for the player library: an HTTP data source on HttpURLConnection (GET, or POST with a body).
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Sets no connect or read timeout, unlike the library, which defaults both to 8 seconds.
 */
final class DefaultHttpDataSource implements HttpDataSource {
    private final String userAgent;
    private final RequestProperties defaultRequestProperties;
    private final Map<String, String> requestProperties = new LinkedHashMap<String, String>();
    private HttpURLConnection connection;
    private InputStream inputStream;
    private Uri uri;

    DefaultHttpDataSource(String userAgent, RequestProperties defaultRequestProperties) {
        this.userAgent = userAgent;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public void setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        uri = dataSpec.uri;
        int status;
        try {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            Map<String, String> headers = new LinkedHashMap<String, String>(defaultRequestProperties.getSnapshot());
            headers.putAll(requestProperties);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (dataSpec.httpBody != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(dataSpec.httpBody.length);
                OutputStream out = connection.getOutputStream();
                out.write(dataSpec.httpBody);
                out.close();
            }
            status = connection.getResponseCode();
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException(e);
        }
        // Only codes of 400 and above fail in this stub, whereas the library throws for any code
        // outside 200 to 299.
        if (status >= 400) {
            try {
                String message = readError();
                throw new InvalidResponseCodeException(status, message.isEmpty() ? connection.getResponseMessage() : message);
            } finally {
                close();
            }
        }
        try {
            inputStream = connection.getInputStream();
        } catch (IOException e) {
            close();
            throw new HttpDataSourceException(e);
        }
        // The library also reads Content-Range and handles lengths beyond the int range that
        // getContentLength gives.
        return connection.getContentLength() < 0 ? -1 : connection.getContentLength();
    }

    private String readError() throws IOException {
        InputStream error = connection.getErrorStream();
        if (error == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = error.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            error.close();
        }
        return out.toString("UTF-8");
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (readLength == 0) {
            return 0;
        }
        return inputStream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return connection == null ? uri : Uri.parse(connection.getURL().toString());
    }

    @Override
    public void close() throws IOException {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } finally {
            inputStream = null;
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }
}
