/*
 * Downloads one piece of content, either a single file or a DASH presentation, over HTTP into a
 * staging folder under the app's external Downloads directory, then moves it to its final folder.
 * The constructor picks a DownloadStrategy from the URL's file name. doInBackground runs that
 * strategy, which calls downloadFile for each URL; downloadFile resumes partial files with a Range
 * request and publishes progress objects that onProgressUpdate hands to the listener. Shared state
 * ties the steps together: downloadFile and isAlreadyDownloaded record the local target in
 * currentFilePath, and the cancelled flag, set by terminate or by any failure, stops the transfer
 * loop and keeps onPostExecute from moving the staging folder. setCookie and setModifiedMpdPath
 * are read only during the download, so they take effect only if called before execute().
 */
package com.welmelix.widevinelibrary;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.util.Log;

import com.google.android.exoplayer2.source.dash.DashUtil;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.RangedUri;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Progress values go out as Object, and onProgressUpdate tells DownloadProgress and
 * SegmentProgress apart by their runtime type.
 */
public class WelmelixDownloadTask extends AsyncTask<Void, Object, Void>{

    /**
     * Byte-level progress for one file, published from downloadFile.
     */
    public static class DownloadProgress {
        int percent;
        long downloadedSize;
        long totalSize;
        int totalCount;
        /**
         * downloadFile creates this object only when currentCount is not -1, so -1 turns
         * byte-level progress off for a file.
         */
        int currentCount;
        String contentName;

        public DownloadProgress(int percent, long downloadedSize, long totalSize, int totalCount, int currentCount, String contentName) {
            this.percent = percent;
            this.downloadedSize = downloadedSize;
            this.totalSize = totalSize;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.contentName = contentName;
        }
    }

    /**
     * Per-segment progress for a multi-segment representation. percent comes from the segment
     * number over the last segment number, and totalCount and currentCount count representations
     * within the current period.
     */
    protected static class SegmentProgress {
        int percent;
        int totalCount;
        int currentCount;
        String contentName;

        public SegmentProgress(int percent, int totalCount, int currentCount, String contentName) {
            this.percent = percent;
            this.totalCount = totalCount;
            this.currentCount = currentCount;
            this.contentName = contentName;
        }
    }

    /**
     * Used to look up the external storage folders and as the context for the ExoPlayer data
     * sources.
     */
    private Context context;
    private String cookie;
    /**
     * Called on the worker thread when strategy.download() returns without throwing, before
     * onPostExecute moves the files.
     */
    private WelmelixDownloadFinishCallback finishCallback;
    private WelmelixDownloadEventListener listener;
    /**
     * When set, it performs every transfer in place of the built-in HttpURLConnection code.
     */
    private WelmelixDownloadCallback downloadCallback;

    /**
     * The error callbacks in doInBackground are posted through this handler and are skipped when
     * it is null.
     */
    private Handler eventHandler;

    private String contentUrl;
    /**
     * Both contentBaseUrl and contentRootUrl come from NetworkUtils.getBaseUrl(contentUrl). The
     * first is the text that replaces downloadDir in URLs resolved from a local modified MPD, and
     * the second is the prefix removed from a URL to get its path under downloadDir.
     */
    private String contentBaseUrl;
    private String contentRootUrl;
    private String contentName;
    /**
     * The staging folder, named contentName, inside the app's external Downloads directory. Files
     * land here while they download.
     */
    private String downloadDir;
    /**
     * The final folder. onPostExecute renames downloadDir to this path, and isDownloadCompleted,
     * getLocalUri and removeDownloadContent all look here.
     */
    private String downloadBaseDir;

    /**
     * Inserts an extra folder level between the external files root and contentName in
     * downloadBaseDir. It stays null when the constructor used does not take one.
     */
    private String downloadedFolderName = null;

    /**
     * The local path of the last URL handled by downloadFile or isAlreadyDownloaded.
     * DashStrategy.download reads it right after fetching the MPD to learn where the MPD was
     * saved.
     */
    private String currentFilePath;
    /**
     * The path of a replacement MPD that DashStrategy swaps in for the fetched one. It is read in
     * download(), so it has to be set before execute().
     */
    private String modifiedMpdPath;

    private final static String LOG_TAG = "welmelix_download";
    /**
     * Written by terminate on the calling thread and by failures on the worker thread. It is read
     * by the transfer loop and by onPostExecute, and once true it is never cleared.
     */
    private boolean cancelled = false;

    /**
     * DashStrategy when the URL path's file name contains ".mpd", otherwise PlainFileStrategy.
     */
    private DownloadStrategy strategy;

    /**
     * The value is logged only as "****" or "null". It goes out as the Cookie header in
     * downloadFile and in the ExoPlayer request properties.
     */
    public void setCookie(String cookie) {
        String logStr = " Parameter \n" + " cookie = " + (cookie == null ? "null" : "****");
        WelmelixLog.log(logStr);

        this.cookie = cookie;
    }

    /**
     * Same as the main constructor with no extra folder level and no finish callback.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName, WelmelixDownloadEventListener listener, Handler eventHandler, WelmelixDownloadCallback callback) throws WelmelixDownloadException {
        this(context, contentUri, contentName, listener, eventHandler, callback, (String) null);
    }

    /**
     * finishCallback is assigned after this(...) because the main constructor resets it to null.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName, WelmelixDownloadEventListener listener, Handler eventHandler, String downloadedFolderName, WelmelixDownloadCallback callback, WelmelixDownloadFinishCallback finishCallback) throws WelmelixDownloadException {
        this(context, contentUri, contentName, listener, eventHandler, callback, downloadedFolderName);
        this.finishCallback = finishCallback;
    }

    /**
     * As above, with the default folder layout.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName, WelmelixDownloadEventListener listener, Handler eventHandler, WelmelixDownloadCallback callback, WelmelixDownloadFinishCallback finishCallback) throws WelmelixDownloadException {
        this(context, contentUri, contentName, listener, eventHandler, callback, (String) null);
        this.finishCallback = finishCallback;
    }

    /**
     * Main constructor. It needs API 21 or later and storage that is ready, and it throws
     * WelmelixDownloadException in either failing case before any download is possible.
     */
    public WelmelixDownloadTask(Context context, Uri contentUri, String contentName, WelmelixDownloadEventListener listener, Handler eventHandler, WelmelixDownloadCallback callback, String downloadedFolderName) throws WelmelixDownloadException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String logStr = " Parameter \n" + " contentUri = " + contentUri + "\n" + " contentName = " + contentName ;
            WelmelixLog.log(logStr);

            // Only the path of the URI is checked, so a ".mpd" that appears only in the query
            // string still selects the plain file strategy.
            String filePath = DebugUtils.getFileName(contentUri.getPath());
            if(filePath.contains(".mpd")) {
                strategy = new DashStrategy();
            } else {
                strategy = new PlainFileStrategy();
            }

            this.context = context;
            this.eventHandler = eventHandler;

            contentUrl = contentUri.toString();
            contentBaseUrl = NetworkUtils.getBaseUrl(contentUrl);
            // downloadedFolderName must be assigned before getDownloadBaseDir runs on the line
            // below, because that method reads the field rather than taking it as a parameter.
            this.downloadedFolderName = downloadedFolderName;
            this.contentName = contentName;
            this.downloadDir = getDownloadDir(contentName);
            this.downloadBaseDir = getDownloadBaseDir(contentName);
            this.listener = listener;
            this.downloadCallback = callback;
            this.finishCallback = null;

            // Both folder lookups return null when getExternalFilesDir is unavailable. Only the
            // staging folder is created here, because the final folder comes into being when
            // onPostExecute renames the staging folder to it.
            if(downloadDir != null && downloadBaseDir != null) {
                NetworkUtils.ensureDirectory(downloadDir);
            } else {
                throw new WelmelixDownloadException("cannot get download directory information.");
            }

            Log.d(LOG_TAG, "contentUrl     : " + contentUrl);
            Log.d(LOG_TAG, "contentBaseUrl : " + contentBaseUrl);
            Log.d(LOG_TAG, "contentName    : " + contentName);
            Log.d(LOG_TAG, "downloadDir    : " + downloadDir);

        } else {
            throw new WelmelixDownloadException("Download feature is not available under version 21.");
        }
    }

    /**
     * Removes a directory tree depth first and returns the result of deleting the top directory. A
     * missing path gives false. For a plain file passed in directly, listFiles returns null, so
     * the method gives false and the file is left in place.
     */
    private boolean deleteRecursively(File file) {
        if (!file.exists()) {
            return false;
        }

        File[] contents = file.listFiles();
        if (contents != null) {
            for (File f : contents) {
                if (f.isDirectory()) {
                    // The result of a nested call is ignored. If anything inside it is left, the
                    // final delete of the parent fails and reports false.
                    deleteRecursively(f);
                } else if (f.delete()) {
                    Log.d(LOG_TAG, f.getName() + " has been removed.");
                } else {
                    Log.d(LOG_TAG, f.getName() + " has not been removed.");
                }
            }
        } else {
            return false;
        }

        return file.delete();
    }

    /**
     * True when anything, file or directory, exists at the path.
     */
    private boolean fileExists(String localPath) {
        File localFile = new File(localPath);
        if (localFile.exists()) {
            return true;
        }

        return false;
    }

    /**
     * Maps a segment URL to its staging path the same way downloadFile does and stores it in
     * currentFilePath. It returns false straight away when the parent directory does not exist
     * yet.
     */
    private boolean isAlreadyDownloaded(String currentUrl) {
        // Only the contentRootUrl prefix is removed. The query string is kept here, whereas
        // downloadFile strips it, so the two can give different paths for a URL with a query.
        String subUrl = currentUrl.replace(contentRootUrl, "");

        currentFilePath =  downloadDir + subUrl;

        File currentFile = new File(currentFilePath);

        if(!currentFile.getParentFile().exists()) {
            return false;
        }

        boolean found = fileExists(currentFilePath);
        Log.d(LOG_TAG, "[" + currentFilePath + "]is already downloaded!");

        return found;
    }

    /**
     * Fetches one URL into its mirrored path under downloadDir and returns true when it is
     * complete, false when it is cancelled. Any failure sets cancelled and is rethrown as
     * NetworkConnectedException, so the caller stops and onPostExecute leaves the staging folder
     * unmoved. totalCount and currentCount are only passed on to progress reports.
     */
    private boolean downloadFile(String currentUrl, int totalCount, int currentCount) throws NetworkConnectedException {
        String logStr = " Parameter \n" + " currentUrl = " + currentUrl + "\n" + " totalCount = " + totalCount + "\n" +
                " currentCount = " + currentCount ;
        WelmelixLog.log(logStr);

        long totalRead = 0;
        URL mURL;
        String url;

        // The query is left out of the local path but kept in the request URL. For example,
        // "…/v1/seg5.m4s?token=x" is saved as "…/v1/seg5.m4s" but requested with its token.
        if(currentUrl.indexOf("?") == -1) {
            url = currentUrl;
        } else {
            url = currentUrl.substring(0, currentUrl.indexOf("?"));
        }

        String subUrl = url.replace(contentRootUrl, "");
        currentFilePath = downloadDir + subUrl;

        // A URL whose remaining path resolves outside the staging folder, for example through ".."
        // parts, is refused before any request or write.
        if (!isInsideDownloadDir(currentFilePath)) {
            cancelled = true;
            throw new NetworkConnectedException(new WelmelixDownloadException("file path is outside of the download directory."));
        }

        // The custom callback gets the full URL with its query and the computed local path. It
        // must create parent folders itself and publishes no progress through this task, and its
        // result decides whether DashStrategy continues.
        if (downloadCallback != null) {
            return downloadCallback.downloadFile(currentUrl, totalCount, currentCount, currentFilePath);
        } else {

            BufferedInputStream bis = null;
            InputStream is = null;
            BufferedOutputStream bos = null;
            FileOutputStream fos = null;
            try {
                mURL = new URL(currentUrl);
                HttpURLConnection conn = (HttpURLConnection) mURL.openConnection();

                File file = new File(currentFilePath);
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        throw new WelmelixDownloadException("can't make dirs");
                    }
                }

                // The length of an existing partial file is the resume offset. A file that does
                // not exist has length 0, so the request becomes "bytes=0-".
                totalRead = file.length();

                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestMethod("GET");
                // Asking for everything from the current length onward makes an already complete
                // file give 416, which is handled just below as done.
                conn.setRequestProperty("Range", "bytes=" + totalRead + "-");
                conn.connect();

                int responseCode = conn.getResponseCode();
                Log.d(LOG_TAG, "responseCode : " + responseCode + " : " + mURL.getFile());
                // 416 leaves the local file untouched and reports 100% using its length as both
                // sizes.
                if (responseCode == 416) {
                    Log.d(LOG_TAG, DebugUtils.getFileName(mURL.getFile()) + " is already downloaded");
                    if (currentCount != -1) {
                        DownloadProgress downloadProgress = new DownloadProgress(100, totalRead, totalRead, totalCount, currentCount, contentName);
                        publishProgress(downloadProgress);
                    }
                    return true;
                }

                // A server that ignores the Range header answers 200 with the whole file, which
                // then replaces the partial one instead of being appended to it.
                if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                    totalRead = 0;
                }

                long lengthOfFile = conn.getContentLength();
                // An empty body of an answer that is not an error is also treated as complete, and
                // nothing is written. A body of unknown length (-1) is read to its end.
                if (lengthOfFile == 0 && responseCode < HttpURLConnection.HTTP_BAD_REQUEST) {
                    Log.d(LOG_TAG, DebugUtils.getFileName(mURL.getFile()) + " is already downloaded");
                    if (currentCount != -1) {
                        DownloadProgress downloadProgress = new DownloadProgress(100, totalRead, totalRead, totalCount, currentCount, contentName);
                        publishProgress(downloadProgress);
                    }
                    return true;
                }

                // The server length covers only the remaining range, so the bytes already on disk
                // are added back. Example: 400 KB on disk and 600 KB returned gives a total of
                // 1000 KB, with progress starting at 40%. An unknown length gives no progress.
                if (lengthOfFile > 0) {
                    lengthOfFile += totalRead;
                }

                boolean append = false;
                // Append only when resuming from a partial response. Otherwise the
                // FileOutputStream truncates the file.
                if (totalRead != 0) {
                    append = true;
                }

                conn.setReadTimeout(3000);
                conn.setConnectTimeout(3000);
                is = conn.getInputStream();
                bis = new BufferedInputStream(is);
                fos = new FileOutputStream(file, append);
                bos = new BufferedOutputStream(fos);

                // 100 KB read buffer.
                byte data[] = new byte[1024 * 100];
                int count;
                int progress = 0;
                int tmpProgress = 0;
                while ((count = bis.read(data)) != -1) {
                    if (cancelled) {
                        break;
                    }
                    bos.write(data, 0, count);
                    totalRead += count;
                    // With an unknown length (-1) this is a negative or meaningless number, which
                    // is why publishing below also requires lengthOfFile > 0.
                    progress = (int) (((double) totalRead / (double) lengthOfFile) * 100);

                    // Reports are sent only when the whole percent changes, so there are at most
                    // about 100 per file whatever the chunk count.
                    if (tmpProgress != progress) {
                        if (currentCount != -1 && lengthOfFile > 0) {
                            DownloadProgress downloadProgress = new DownloadProgress(progress, totalRead, lengthOfFile, totalCount, currentCount, contentName);
                            publishProgress(downloadProgress);
                        }
                    }

                    tmpProgress = progress;

                    // Checked again after the write so that terminate() stops the file within one
                    // buffer. The partial bytes stay on disk for a later Range resume.
                    if (cancelled) {
                        Log.d(LOG_TAG, "download task is cancelled");
                        return false;
                    }
                }

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    conn.disconnect();
                }

                if (cancelled) {
                    return false;
                }

                return true;
            } catch (Exception e) {
                cancelled = true;
                throw new NetworkConnectedException(e);
            } finally {
                // Runs on every exit, including the early returns. bos.flush() pushes buffered
                // bytes into the file before it is closed, and a failure to close is reported as a
                // NetworkConnectedException.
                try {
                    Log.d(LOG_TAG, "start to release download resource!");
                    if (bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    if (fos != null)
                        fos.close();
                    if (is != null)
                        is.close();
                    if (bis != null)
                        bis.close();
                    Log.d(LOG_TAG, "complete to release download resource!");

                } catch (IOException ioe) {
                    throw new NetworkConnectedException(ioe);
                }
            }
        }
    }

    /**
     * Compares canonical paths, so symbolic links and "." or ".." parts are resolved before the
     * prefix test. Adding the separator keeps a sibling such as "name2" from matching a base
     * "name". Any I/O error counts as outside.
     */
    private boolean isInsideDownloadDir(String path) {
        try {
            String base = new File(downloadDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Staging path: <external files>/Download/<contentName>, or null when external storage is not
     * available.
     */
    private String getDownloadDir(String contentName) {
        File fileDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

        if(fileDir == null) {
            return null;
        }

        String downloadDir = fileDir.getAbsolutePath() + "/" + contentName;
        Log.d(LOG_TAG, "downloadDir : " + downloadDir);

        return downloadDir;
    }

    /**
     * Final path: <external files>/<contentName>, or <external
     * files>/<downloadedFolderName>/<contentName> when a folder name was given. It returns null on
     * the same condition as getDownloadDir.
     */
    private String getDownloadBaseDir(String contentName) {
        File fileDir = context.getExternalFilesDir(null);

        if(fileDir == null) {
            return null;
        }

        String downloadBaseDir;

        if(this.downloadedFolderName == null) {
            downloadBaseDir = fileDir.getAbsolutePath() + "/" + contentName;
        } else {
            downloadBaseDir = fileDir.getAbsolutePath() + "/" + this.downloadedFolderName + "/" + contentName;
        }

        Log.d(LOG_TAG, "DownloadBaseDir : " + downloadBaseDir);

        return downloadBaseDir;
    }

    /**
     * Builds the factory used to load the DASH manifest with DashUtil. Its DefaultDataSource reads
     * a scheme-less local path from storage and anything else over HTTP.
     */
    private DataSource.Factory createDataSourceFactory() {
        HttpDataSource.Factory httpDataSourceFactory = createHttpDataSourceFactory();

        // The cookie is read when the download runs, here and in downloadFile, so setCookie must
        // come before execute().
        httpDataSourceFactory.getDefaultRequestProperties().set("Cookie", cookie);

        return new DefaultDataSourceFactory(context, null,
                httpDataSourceFactory);
    }

    private HttpDataSource.Factory createHttpDataSourceFactory() {

        // The HTTP factory is created with a null transfer listener, so the manifest load reports
        // no bandwidth events.
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(this.context, "ExoPlayerSample"), null);
    }

    @Override
    protected void onPreExecute() {
        Log.d(LOG_TAG, "onPreExecute.");
        listener.onPreExecute();
        super.onPreExecute();
    }


    /**
     * Runs on the worker thread. Errors are not thrown from here: they are posted to the listener
     * through eventHandler, and onPostExecute still runs afterwards but returns early because
     * cancelled has been set.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Has to be set before strategy.download(), because downloadFile and
            // isAlreadyDownloaded remove this prefix when building local paths.
            contentRootUrl = NetworkUtils.getBaseUrl(contentUrl);

            strategy.download();

            // Runs on the background thread whenever download() returns without throwing. That
            // includes its early returns after a cancellation.
            if(finishCallback != null) {
                finishCallback.onDownloadFinish();
            }
        } catch(final NetworkConnectedException e) {
            if(eventHandler != null && listener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onNetworkError(e);
                    }
                });
            }
        } catch (final IOException ioe) {
            // A failed download is not moved to the final directory, as for a network error.
            cancelled = true;
            final WelmelixDownloadException downloadException = new WelmelixDownloadException(ioe);

            if(eventHandler != null && listener != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onWelmelixDownloadError(downloadException);
                    }
                });
            }
        }
        return null;
    }

    /**
     * Runs on the UI thread after doInBackground. When nothing was cancelled or failed, it
     * replaces any earlier copy in the final folder with the staging folder and then notifies the
     * listener.
     */
    @Override
    protected void onPostExecute(Void aVoid) {
        Log.d(LOG_TAG, "onPostExecute.");
        // A cancelled or failed task skips both the move and listener.onPostExecute(), so partial
        // files stay in staging where the next run can resume them.
        if(cancelled) {
            return;
        }

        // The paths are computed again rather than read from the fields, giving the same values
        // because contentName and downloadedFolderName do not change.
        String spath = getDownloadDir(contentName);
        String tpath = getDownloadBaseDir(contentName);

        File sfile = new File(spath);
        if(!sfile.exists()) {
            return;
        }

        File tfile = new File(tpath);
        // The old copy has to go first, because renameTo onto an existing directory that is not
        // empty does not succeed.
        if(tfile.exists()) {
            Log.d(LOG_TAG, "old folder will be removed");
            deleteRecursively(tfile);
        }

        // renameTo is a move, not a copy, so it works only within one file system. Afterwards the
        // staging folder no longer exists.
        if(sfile.renameTo(tfile)) {
            Log.d(LOG_TAG, "src folder has been moved to target folder");
        } else {
            // The second attempt creates the target's parent folders, and the target itself,
            // before renaming again. This covers the case where the downloadedFolderName level
            // does not exist yet.
            tfile.mkdirs();
            if(!sfile.renameTo(tfile)) {
                Log.d(LOG_TAG, "src folder has not been moved to target folder");
            }
        }

        listener.onPostExecute();
    }

    /**
     * Runs on the UI thread for each publishProgress call. Byte progress goes to the six-argument
     * listener method and segment progress to the four-argument one.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        if(values[0] instanceof DownloadProgress) {
            DownloadProgress downloadProgress = (DownloadProgress)values[0];
            listener.onProgressUpdate(
                    downloadProgress.contentName,
                    downloadProgress.downloadedSize,
                    downloadProgress.totalSize,
                    downloadProgress.percent,
                    downloadProgress.totalCount,
                    downloadProgress.currentCount
            );
        } else if(values[0] instanceof SegmentProgress) {
            SegmentProgress downloadProgress = (SegmentProgress)values[0];
            listener.onProgressUpdate(
                    downloadProgress.contentName,
                    downloadProgress.totalCount,
                    downloadProgress.currentCount,
                    downloadProgress.percent
            );
        }

        super.onProgressUpdate(values);
    }

    /**
     * Called by AsyncTask only after cancel(). terminate() does not call cancel(), so it notifies
     * the listener itself instead.
     */
    @Override
    protected void onCancelled(Void aVoid) {
        Log.d(LOG_TAG, "onCancelled.");
        listener.onCancelled();

        super.onCancelled(aVoid);
    }


    /**
     * Sets the flag that the transfer loop polls on the worker thread and notifies the listener at
     * once. The worker may still finish its current buffer, and onPostExecute will then skip the
     * move.
     */
    public void terminate() {
        Log.d(LOG_TAG, "terminate");
        this.cancelled = true;
        listener.onCancelled();
    }

    /**
     * Gets the uri to the downloaded content.
     *
     * @param contentUri The content uri.
     * @param contentName The name of the content found in the download callback {@link WelmelixDownloadEventListener#onProgressUpdate(String, long, long, int, int, int)}.
     * @return The local download uri.
     */
    public Uri getLocalUri(Uri contentUri, String contentName) {
        // Builds the path under the final folder for the given contentName, not this task's own.
        // Unlike isDownloadCompleted, it passes the whole URI string, query included, to
        // DebugUtils.getFileName.
        String logStr = " Parameter \n" + " contentUri = " + contentUri + "\n" + " contentName = " + contentName ;
        WelmelixLog.log(logStr);

        String localDir = getDownloadBaseDir(contentName);
        String fileName = DebugUtils.getFileName(contentUri.toString());

        return Uri.parse(localDir + "/" + fileName);
    }


    /**
     * Checks if the content been downloaded.
     *
     * @return {@code true} if the content is completed downloaded, otherwise {@code false}.
     * @throws NetworkConnectedException
     * @throws WelmelixDownloadException
     * @throws NetworkOnMainThreadException
     */
    public boolean isDownloadCompleted() throws NetworkConnectedException, WelmelixDownloadException, NetworkOnMainThreadException {
        try {
            String url;
            // The query is removed so that the file name matches the one downloadFile saved under.
            if(contentUrl.indexOf("?") == -1) {
                url = contentUrl;
            } else {
                url = contentUrl.substring(0, contentUrl.indexOf("?"));
            }
            URL mURL = new URL(url);

            // Looks only in the final folder, so content that finished downloading but was never
            // moved by onPostExecute counts as not downloaded.
            String localPath = downloadBaseDir + "/" + DebugUtils.getFileName(mURL.getFile());
            File localFile = new File(localPath);

            return strategy.isDownloaded(localFile);

        } catch(MalformedURLException e) {
            throw new WelmelixDownloadException(e);
        }
    }

    /**
     * Remove the downloaded content.
     */
    public void removeDownloadContent() {
        // Removes the final folder and everything in it. The staging folder in Downloads is not
        // touched.
        File fileDir= new File(downloadBaseDir);
        deleteRecursively(fileDir);

        Log.d(LOG_TAG, fileDir.getAbsolutePath() + " directory has been removed.");
    }


    public void setModifiedMpdPath(String path) {
        String logStr = " Parameter \n" + " path = " + path;
        WelmelixLog.log(logStr);

        modifiedMpdPath = path;
    }

    /**
     * The AsyncTask callbacks reach these methods on the UI thread, and the two error methods run
     * on eventHandler's thread. onPreExecute, onPostExecute, onProgressUpdate and terminate call
     * the listener without a null check, so it is required.
     */
    public interface WelmelixDownloadEventListener {
        void onPreExecute();
        void onProgressUpdate(String contentName, long downloadedSize, long totalSize, int percent, int totalCount, int currentCount);
        void onProgressUpdate(String contentName, int totalSegmentCount, int currentSegmentCount, int percent);
        void onPostExecute();
        void onCancelled();
        void onNetworkError(NetworkConnectedException e);
        void onWelmelixDownloadError(WelmelixDownloadException e);
    }


    /**
     * currentFilePath is the staging path already checked to lie inside downloadDir. Returning
     * false stops a DASH download at that file without an error.
     */
    public interface WelmelixDownloadCallback {
        boolean downloadFile(String currentUrl, int totalCount, int currentCount, String currentFilePath) throws NetworkConnectedException;
    }

    public interface WelmelixDownloadFinishCallback {
        void onDownloadFinish();
    }



    /**
     * download() fetches into the staging folder. isDownloaded checks the file that
     * isDownloadCompleted derives in the final folder.
     */
    interface DownloadStrategy {
        void download() throws NetworkConnectedException, IOException;
        boolean isDownloaded(File file) throws WelmelixDownloadException;
    }

    /**
     * DASH handling: it fetches the MPD, optionally swaps in a modified MPD, parses it with
     * ExoPlayer, and fetches every representation's initialization and media segments, resuming
     * multi-segment representations where the local copies stop.
     */
    class DashStrategy implements DownloadStrategy {

        @Override
        public boolean isDownloaded(File manifestFile) throws WelmelixDownloadException {
            String logStr = " Parameter \n" + " file = " + manifestFile;
            WelmelixLog.log(logStr);

            // The manifest file is the local copy of the MPD in the final folder. Without it, the
            // content counts as not downloaded.
            if(!manifestFile.exists()) {
                Log.i(LOG_TAG, "local file is not exist.");
                return false;
            }

            Log.i(LOG_TAG, "local file exist.");

            List<String> contentFilePathList = new ArrayList<String>();

            try {
                // Entity expansion is turned off together with the two features. A parser that
                // rejects the features is still used, with only setExpandEntityReferences applied.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // keep external entities of the downloaded manifest out of the parse
                try {
                    dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException unsupported) {
                    // the parser does not offer these features
                }
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(manifestFile);

                // Only the text of BaseURL elements is checked, taken as paths relative to the
                // final folder. Segments addressed only by templates are not listed here, so an
                // MPD with no BaseURL elements counts as complete.
                NodeList node = doc.getElementsByTagName("BaseURL");
                for (int i = 0; i < node.getLength(); i++) {
                    Element element = (Element) node.item(i);
                    String contentFilePath = element.getTextContent();
                    contentFilePathList.add(contentFilePath);
                }
            }  catch (IOException e) {
                throw new WelmelixDownloadException(e);
            } catch (SAXException e) {
                throw new WelmelixDownloadException(e);
            } catch (ParserConfigurationException e) {
                throw new WelmelixDownloadException(e);
            }

            // Stops at the first missing file.
            for(String contentFilePath : contentFilePathList) {
                String fullPath = downloadBaseDir + "/" + contentFilePath;
                if(!fileExists(fullPath)) {
                    Log.i(LOG_TAG, contentFilePath + " file is not exist");
                    return false;
                }
                Log.i(LOG_TAG, contentFilePath + " file is exist");
            }

            return true;
        }

        @Override
        public void download() throws NetworkConnectedException, IOException {

            Log.d(LOG_TAG, "doInBackground.");

            // Counts of -1 keep the MPD fetch out of progress reports. Afterwards currentFilePath
            // holds the MPD's staging path.
            downloadFile(contentUrl, -1, -1);

            File contentFile = new File(currentFilePath);
            if(!contentFile.exists()) {
                throw new IOException("MPD has not been downloaded.");
            }

            boolean useModifiedMpd = false;

            // After the swap below, the file at currentFilePath is the modified MPD and the
            // fetched one stays beside it with a ".bak" suffix.
            if(modifiedMpdPath != null) {

                File modifiedMpd = new File(modifiedMpdPath);
                if (!modifiedMpd.exists()) {
                    throw new IOException("modified MPD does not exist.");
                }

                // The fetched MPD is kept as ".bak" and the modified MPD takes its place, so the
                // local copy ends up being the modified one. If any rename fails, download fails
                // without fetching media.
                File backupMpd = new File(currentFilePath + ".bak");

                if (!contentFile.renameTo(backupMpd)) {
                    throw new IOException("MPD can't be renamed.");
                }

                if (!modifiedMpd.renameTo(contentFile)) {
                    throw new IOException("modified MPD can't be renamed.");
                }

                useModifiedMpd = true;
            }

            DataSource.Factory dataSourceFactory = createDataSourceFactory();
            DashManifest manifest = null;

            // The modified MPD is read from storage through its local path, so URLs resolved from
            // it contain downloadDir and are rewritten back to contentBaseUrl before fetching. The
            // original MPD is fetched again from contentUrl.
            if(useModifiedMpd) {
                Log.d(LOG_TAG, "open modified MPD");
                DataSource dataSource = dataSourceFactory.createDataSource();
                manifest = DashUtil.loadManifest(
                        dataSource,
                        Uri.parse(currentFilePath));
            } else {
                Log.d(LOG_TAG, "open origin MPD");
                DataSource dataSource = dataSourceFactory.createDataSource();
                manifest = DashUtil.loadManifest(
                        dataSource,
                        Uri.parse(contentUrl));
            }

            Log.d(LOG_TAG, "total duration" + manifest.durationMs);

            // totalCount and currentCount restart in each period, so listener counts are per
            // period.
            for(int periodIndex = 0; periodIndex < manifest.getPeriodCount(); periodIndex++) {

                List<AdaptationSet> adaptationSets = manifest.getPeriod(periodIndex).adaptationSets;
                // totalCount is the number of representations across all adaptation sets of the
                // period. For example, 3 video and 2 audio representations give 5.
                int totalCount = 0;
                for(AdaptationSet tmpAdaptSet : adaptationSets) {
                    totalCount += tmpAdaptSet.representations.size();
                }

                // currentCount is 1-based and goes up once per representation, including
                // representations of neither handled type.
                int currentCount = 1;
                for (AdaptationSet adaptationSet : adaptationSets) {
                    for (Representation representation : adaptationSet.representations) {

                        if (representation instanceof Representation.MultiSegmentRepresentation) {
                            Representation.MultiSegmentRepresentation multiSegmentRep = (Representation.MultiSegmentRepresentation) representation;

                            RangedUri init = multiSegmentRep.getInitializationUri();

                            // A representation without an initialization segment has only media
                            // segments.
                            if (init != null) {
                                String initializationUri = init.resolveUriString(multiSegmentRep.baseUrl);
                                if(useModifiedMpd) {
                                    initializationUri = initializationUri.replace(downloadDir, contentBaseUrl);
                                }

                                Log.d(LOG_TAG, "initializationUri : " + initializationUri);

                                if (!downloadFile(initializationUri, -1, -1)) {
                                    return;
                                }
                            }

                            // The segment count depends on the period's duration, which the
                            // template-based representation uses to work out how many segments
                            // exist.
                            int segmentCount = multiSegmentRep.getSegmentCount(manifest.getPeriodDurationUs(periodIndex));

                            long startNumber = multiSegmentRep.getFirstSegmentNum();
                            // endNumber is the last segment number and the range below is
                            // inclusive. With first number 5 and 3 segments, segments 5 through 7
                            // are fetched.
                            long endNumber = startNumber + segmentCount - 1;

                            // resume from the segment before the first one that is missing locally
                            boolean incomplete = false;
                            // Scans for the first missing segment. For segments 5–7 where 5 and 6
                            // exist and 7 does not, the scan stops at 7 and sets startNumber to 6,
                            // so 6 and 7 are fetched and 6 is resumed through downloadFile's Range
                            // request. If all exist, only 7 is fetched again, and if 5 is missing
                            // the fetch starts at 5.
                            for(long segmentNumber = startNumber; segmentNumber <= endNumber; segmentNumber++) {
                                String segmentUrl = multiSegmentRep.getSegmentUrl(segmentNumber).resolveUriString(multiSegmentRep.baseUrl);
                                // The URL is checked before any rewrite for a modified MPD.
                                boolean ret = isAlreadyDownloaded(segmentUrl);
                                if(ret && !incomplete) {
                                    if(segmentNumber == endNumber) {
                                        startNumber = endNumber;
                                    }
                                    continue;
                                } else if(!incomplete) {
                                    incomplete = true;
                                    if(segmentNumber != startNumber) {
                                        startNumber = segmentNumber-1;
                                    } else {
                                        startNumber = segmentNumber;
                                    }
                                    break;
                                } else {
                                    break;
                                }
                            }

                            Log.d(LOG_TAG, "startnumber = : " + startNumber);

                            // Each segment is fetched without byte progress, and then one segment
                            // report is published.
                            for(long segmentNumber = startNumber; segmentNumber <= endNumber; segmentNumber++) {
                                String segmentUrl = multiSegmentRep.getSegmentUrl(segmentNumber).resolveUriString(multiSegmentRep.baseUrl);
                                if(useModifiedMpd) {
                                    segmentUrl = segmentUrl.replace(downloadDir, contentBaseUrl);
                                }

                                Log.d(LOG_TAG, "segmentUrl : " + segmentUrl);

                                if(!downloadFile(segmentUrl, -1, -1)) {
                                    return;
                                }

                                // Example: segments 1–10 give 50% after segment 5 and 100% after
                                // 10. When the first segment number is above 1, the first report
                                // already starts above 0%.
                                SegmentProgress downloadProgress = new SegmentProgress((int)((float)segmentNumber/(float)endNumber * 100.0), totalCount, currentCount, contentName);
                                publishProgress(downloadProgress);
                            }
                        } else if (representation instanceof Representation.SingleSegmentRepresentation) {
                            Representation.SingleSegmentRepresentation representationSegment = (Representation.SingleSegmentRepresentation) representation;

                            String baseUrl = representationSegment.baseUrl;

                            if(useModifiedMpd) {
                                baseUrl = baseUrl.replace(downloadDir, contentBaseUrl);
                            }

                            Log.d(LOG_TAG, "baseUrl : " + baseUrl);

                            // A false result from downloadFile or the custom callback ends the
                            // whole download without an error, and doInBackground still calls
                            // finishCallback.
                            if (!downloadFile(baseUrl, totalCount, currentCount)) {
                                return;
                            }

                        }

                        currentCount += 1;
                    }
                }
            }
        }
    }


    /**
     * Single-file handling: one fetch, and completion means the file exists in the final folder.
     */
    class PlainFileStrategy implements DownloadStrategy {
        @Override
        public boolean isDownloaded(File file) {
            String logStr = " Parameter \n" + " file = " + file;
            WelmelixLog.log(logStr);

            // No size or content check is made. Any file at the path counts as complete.
            if(!file.exists()) {
                Log.i(LOG_TAG, "local file is not exist.");
                return false;
            }
            Log.i(LOG_TAG, "local file exist.");

            return true;
        }

        @Override
        public void download() throws NetworkConnectedException {
            // Counts of 1 and 1 make downloadFile publish byte-level progress.
            downloadFile(contentUrl, 1, 1);
        }
    }
}
