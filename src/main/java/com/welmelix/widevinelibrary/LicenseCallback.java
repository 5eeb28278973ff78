/*
 * Implements ExoPlayer's MediaDrmCallback so the DRM layer can POST provisioning and key requests
 * over HTTP. Both go through executePost, which sets an octet-stream content type, adds any extra
 * headers, reads the whole response into memory and closes the data source. Key requests prefer
 * the configured licence URL, while provisioning always uses the URL carried in the request. An
 * HTTP error status is rethrown together with its code.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the key requests to the license server, with the key request properties (the custom data
 * header) and the data source factory's default properties (the cookie) as headers. An error
 * answer of the server becomes a {@link WelmelixServerResponseException}.
 */
class LicenseCallback implements MediaDrmCallback {
    private final Context context;
    private final String licenseUrl;
    private final HttpDataSource.Factory dataSourceFactory;
    private final Map<String, String> keyRequestProperties;

    LicenseCallback(Context context, String licenseUrl, HttpDataSource.Factory dataSourceFactory) {
        this(context, licenseUrl, dataSourceFactory, null);
    }

    /**
     * keyRequestProperties may be null; they are sent only with key requests, never with
     * provisioning.
     */
    LicenseCallback(Context context, String licenseUrl, HttpDataSource.Factory dataSourceFactory, Map<String, String> keyRequestProperties) {
        this.context = context;
        this.licenseUrl = licenseUrl;
        this.dataSourceFactory = dataSourceFactory;
        this.keyRequestProperties = keyRequestProperties;
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws Exception {
        // Provisioning ignores licenseUrl and the extra headers and posts to the URL the DRM
        // framework supplies.
        return executePost(request.getDefaultUrl(), request.getData(), null);
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws Exception {
        String url = licenseUrl;
        // A null or empty configured URL falls back to the URL carried in the key request itself.
        if (url == null || url.isEmpty()) {
            url = request.getLicenseServerUrl();
        }
        return executePost(url, request.getData(), keyRequestProperties);
    }

    private byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws Exception {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        dataSource.setRequestProperty("Content-Type", "application/octet-stream");
        if (requestProperties != null) {
            for (Map.Entry<String, String> property : requestProperties.entrySet()) {
                dataSource.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        try {
            dataSource.open(new DataSpec(Uri.parse(url), data));
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            // Reads in 4 KB chunks until read returns -1 at the end of input, so the full body is
            // buffered in memory.
            while ((read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                response.write(buffer, 0, read);
            }
            return response.toByteArray();
        } catch (HttpDataSource.InvalidResponseCodeException e) {
            // HTTP error statuses surface as WelmelixServerResponseException with the response
            // code, which lets callers tell server rejections apart from other failures.
            throw new WelmelixServerResponseException(e.responseCode, e.getMessage());
        } finally {
            // Closes the data source on every path, including after an exception.
            dataSource.close();
        }
    }
}
