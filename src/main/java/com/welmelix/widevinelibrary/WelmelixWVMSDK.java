/*
 * Declares the SDK's public API as an interface whose static getInstance returns the shared
 * implementation. Apps call init with a context, an event handler and site credentials. They then
 * build ExoPlayer DRM session managers or manage offline licences, identifying the request by
 * user, content and order ids, by prebuilt custom data, by a token or through a customer proxy.
 * Every operation that declares exceptions declares WelmelixDrmException. The network-bound
 * removals add NetworkConnectedException, and the licence downloads add
 * WelmelixServerResponseException.
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.util.UUID;

/**
 * The Welmelix WideVine SDK: DRM session managers for streaming and offline playback, and the
 * offline licenses kept in the license database.
 */
public interface WelmelixWVMSDK {

    /**
     * Gets the SDK instance.
     *
     * @return The singleton instance of the SDK.
     */
    static WelmelixWVMSDK getInstance() {
        // Being a static interface method, this is called as WelmelixWVMSDK.getInstance() and
        // returns whatever the implementation's getInstance returns.
        return WelmelixWVMSDKImpl.getInstance();
    }

    boolean isInitialized();

    void init(Context context, Handler eventHandler, String siteId, String siteKey) throws WelmelixDrmException;

    void release();

    void setWelmelixEventListener(WelmelixEventListener eventListener);

    void setWelmelixLoggingListener(WelmelixLoggingListener loggingListener);

    DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManager(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid, boolean multiSession) throws WelmelixDrmException;

    DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData, boolean multiSession) throws WelmelixDrmException;

    DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String token, boolean multiSession) throws WelmelixDrmException;

    DrmSessionManager<FrameworkMediaCrypto> createDrmSessionManagerByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid, boolean multiSession) throws WelmelixDrmException;

    void removeLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid) throws WelmelixDrmException, NetworkConnectedException;

    void removeAllLicenseInDataBase() throws WelmelixDrmException;

    void removeLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData) throws WelmelixDrmException, NetworkConnectedException;

    void removeLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid) throws WelmelixDrmException, NetworkConnectedException;

    /**
     * Takes only the content id, with no site id or DRM scheme.
     */
    boolean existDownloadedLicense(String contentID) throws WelmelixDrmException;

    void downloadLicense(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String userId, String cid, String oid) throws WelmelixServerResponseException, WelmelixDrmException;

    void downloadLicenseByCustomData(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String customData) throws WelmelixServerResponseException, WelmelixDrmException;

    /**
     * Unlike the other download methods, the proxy variant reports completion through a
     * DownloadLicenseResultCallback.
     */
    void downloadLicenseByProxy(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String cid, DownloadLicenseResultCallback callback) throws WelmelixServerResponseException, WelmelixDrmException;

    void downloadLicenseByToken(UUID drmSchemeUuid, String drmLicenseUrl, Uri uri, String token) throws WelmelixServerResponseException, WelmelixDrmException;

    boolean isL1WidevineAvailable(String mimeType);

    WelmelixTokenInfo getTokenInformation(String token) throws WelmelixDrmException;

    /**
     * Takes the same three ids as the id-based session, download and removal methods.
     */
    String getCustomData(String userId, String cid, String oid) throws WelmelixDrmException;

    void setCookie(String cookie) throws WelmelixDrmException;
}
