/*
 * Runs WelmelixDownloadTask end to end against a local ContentServer that serves the files
 * TestContent writes into a temporary folder. Each listener callback appends a short string to
 * events, and the tests assert on that sequence. runToEnd starts a task and drives the main looper
 * until one of the four terminal events is recorded. Files are staged in the external Downloads
 * directory under the task's name and, on success, end up in finalDir(name). The tests check both
 * places, along with isDownloadCompleted, getLocalUri and removeDownloadContent.
 */
package com.welmelix.widevinelibrary;

import static com.welmelix.widevinelibrary.TestContent.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.contentserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class WelmelixDownloadTaskTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A copy-on-write list lets callbacks on other threads append while waitFor reads it from the
     * test thread.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();
    private Context context;
    private ContentServer server;
    private File content;
    private String baseUrl;

    private final WelmelixDownloadTask.WelmelixDownloadEventListener listener = new WelmelixDownloadTask.WelmelixDownloadEventListener() {
        public void onPreExecute() {
            events.add("pre");
        }

        public void onProgressUpdate(String contentName, long downloadedSize, long totalSize, int percent, int totalCount, int currentCount) {
            // This records, for example, "bytes movie 100 2/2": name, percent, then current and
            // total count.
            events.add("bytes " + contentName + " " + percent + " " + currentCount + "/" + totalCount);
        }

        public void onProgressUpdate(String contentName, int totalSegmentCount, int currentSegmentCount, int percent) {
            events.add("segments " + contentName + " " + percent);
        }

        public void onPostExecute() {
            events.add("post");
        }

        public void onCancelled() {
            events.add("cancelled");
        }

        public void onNetworkError(NetworkConnectedException e) {
            events.add("network error");
        }

        public void onWelmelixDownloadError(WelmelixDownloadException e) {
            events.add("download error");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        content = TestContent.write(folder.getRoot());
        server = new ContentServer(folder.getRoot());
        // start() returns the server's base URL, and TestContent places the files under content/.
        baseUrl = server.start() + "/content/";
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WelmelixDownloadTask task(String file, String name) throws Exception {
        // Callbacks are delivered through a main-looper Handler, so they only run while waitFor
        // idles that looper.
        return new WelmelixDownloadTask(context, Uri.parse(baseUrl + file), name, listener, new Handler(Looper.getMainLooper()), null);
    }

    private void runToEnd(WelmelixDownloadTask task) throws Exception {
        task.execute();
        // Waiting for any terminal event lets failing downloads end the wait too, and the
        // assertions that follow print events on failure.
        waitFor(() -> events.contains("post") || events.contains("cancelled") || events.contains("network error") || events.contains("download error"));
    }

    private File finalDir(String name) {
        return new File(context.getExternalFilesDir(null), name);
    }

    @Test
    public void dashDownloadFetchesEverySegmentAndMovesTheFolder() throws Exception {
        WelmelixDownloadTask task = task("a.mpd", "movie");
        assertFalse(task.isDownloadCompleted());
        runToEnd(task);
        assertTrue(events.toString(), events.contains("post"));
        assertTrue(events.contains("segments movie 100"));
        // Segment progress and byte-count progress are reported separately, and both must reach
        // 100.
        assertTrue(events.contains("bytes movie 100 2/2"));
        // The list samples the manifest, the init segment, the first and last segments and the
        // audio file. Each is compared with its source byte for byte.
        for (String file : new String[] {"a.mpd", "v1/init.mp4", "v1/seg-1.m4s", "v1/seg-3.m4s", "audio.mp4"}) {
            assertArrayEquals(file, Files.readAllBytes(new File(content, file).toPath()), Files.readAllBytes(new File(finalDir("movie"), file).toPath()));
        }
        // After success the staging folder under Downloads no longer exists.
        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "movie").exists());
        assertTrue(task.isDownloadCompleted());
        // getLocalUri maps the remote manifest URL to the file in the final folder.
        assertEquals(new File(finalDir("movie"), "a.mpd").getPath(), task.getLocalUri(Uri.parse(baseUrl + "a.mpd"), "movie").getPath());

        new File(finalDir("movie"), "audio.mp4").delete();
        // isDownloadCompleted was true a moment ago, so it must look at the files on disk:
        // removing one file turns it false.
        assertFalse(task.isDownloadCompleted());
        task.removeDownloadContent();
        assertFalse(finalDir("movie").exists());
    }

    @Test
    public void dashDownloadStartsAtTheTemplatesFirstNumberWithoutAnInitializationSegment() throws Exception {
        // A 12 s presentation with duration 4 gives 12 / 4 = 3 segments, numbered from startNumber
        // 5 as 5, 6 and 7. Dropping the initialization attribute means no init segment is
        // requested, so seg-8 and init.mp4 must not appear.
        String mpd = TestContent.MPD.replace("PT6S", "PT12S").replace("duration=\"2\"", "startNumber=\"5\" duration=\"4\"")
                .replace("initialization=\"$RepresentationID$/init.mp4\" ", "");
        TestContent.write(new File(content, "b.mpd"), mpd.getBytes(StandardCharsets.UTF_8));
        for (int i = 5; i <= 7; i++) {
            TestContent.write(new File(content, "v1/seg-" + i + ".m4s"), TestContent.bytes(2000, i));
        }
        WelmelixDownloadTask task = task("b.mpd", "later");
        runToEnd(task);
        assertTrue(events.toString(), events.contains("post"));
        for (int i = 5; i <= 7; i++) {
            String file = "v1/seg-" + i + ".m4s";
            assertArrayEquals(file, Files.readAllBytes(new File(content, file).toPath()), Files.readAllBytes(new File(finalDir("later"), file).toPath()));
        }
        assertFalse(new File(finalDir("later"), "v1/seg-8.m4s").exists());
        assertFalse(new File(finalDir("later"), "v1/init.mp4").exists());
        assertTrue(task.isDownloadCompleted());
    }

    @Test
    public void modifiedMpdReplacesTheFetchedOne() throws Exception {
        String modified = "<?xml version=\"1.0\"?>\n<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" mediaPresentationDuration=\"PT6S\"><Period>\n"
                + TestContent.AUDIO_SET + "</Period></MPD>\n";
        File modifiedFile = folder.newFile("modified.mpd");
        Files.write(modifiedFile.toPath(), modified.getBytes(StandardCharsets.UTF_8));
        WelmelixDownloadTask task = task("a.mpd", "cut");
        // With a modified manifest, the fetched one is kept as a.mpd.bak and a.mpd holds the
        // modified text. That text has only the audio set, so nothing under v1 is fetched.
        task.setModifiedMpdPath(modifiedFile.getPath());
        runToEnd(task);
        assertTrue(events.toString(), events.contains("post"));
        assertEquals(modified, new String(Files.readAllBytes(new File(finalDir("cut"), "a.mpd").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(finalDir("cut"), "a.mpd.bak").exists());
        assertTrue(new File(finalDir("cut"), "audio.mp4").exists());
        assertFalse(new File(finalDir("cut"), "v1").exists());
    }

    @Test
    public void failedDashDownloadIsReportedAndNotMoved() throws Exception {
        TestContent.write(new File(content, "bad.mpd"), "not a manifest".getBytes(StandardCharsets.UTF_8));
        // Text that cannot be parsed as a manifest yields only pre and download error, and nothing
        // is moved.
        runToEnd(task("bad.mpd", "bad"));
        assertEquals("[pre, download error]", events.toString());
        assertFalse(finalDir("bad").exists());

        events.clear();
        WelmelixDownloadTask task = task("a.mpd", "nomodified");
        // A modified-manifest path that points to no file is likewise reported as a download
        // error.
        task.setModifiedMpdPath(new File(folder.getRoot(), "missing.mpd").getPath());
        runToEnd(task);
        assertEquals("[pre, download error]", events.toString());
        assertFalse(finalDir("nomodified").exists());

        events.clear();
        // Deleting seg-2 makes that request fail; this is reported as a network error, and the
        // folder is not moved.
        new File(content, "v1/seg-2.m4s").delete();
        runToEnd(task("a.mpd", "gap"));
        assertTrue(events.toString(), events.contains("network error"));
        assertFalse(finalDir("gap").exists());
    }

    @Test
    public void terminatedDownloadIsNotMoved() throws Exception {
        WelmelixDownloadTask task = task("a.mpd", "stopped");
        // terminate is called before execute, and the expected order puts cancelled before pre.
        task.terminate();
        task.execute();
        // cancelled is already in events before execute, so runToEnd's condition would return at
        // once; the test waits for the AsyncTask to finish instead.
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals("[cancelled, pre]", events.toString());
        assertFalse(finalDir("stopped").exists());
        assertFalse(task.isDownloadCompleted());
    }

    @Test
    public void plainFileDownloadResumesAPartialFile() throws Exception {
        byte[] whole = Files.readAllBytes(new File(content, "file.bin").toPath());
        // The staging file holds the first 120000 of 300000 bytes, which is 40 percent.
        File staging = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "plain/file.bin");
        TestContent.write(staging, java.util.Arrays.copyOf(whole, 120000));
        WelmelixDownloadTask task = task("file.bin", "plain");
        runToEnd(task);
        assertTrue(events.toString(), events.contains("bytes plain 100 1/1"));
        // Resuming from 40 percent means a 10 percent report could only come from a download that
        // restarted at zero.
        assertFalse(events.contains("bytes plain 10 1/1"));
        assertArrayEquals(whole, Files.readAllBytes(new File(finalDir("plain"), "file.bin").toPath()));
        assertTrue(task.isDownloadCompleted());

        events.clear();
        // Switching the server with setPlainResponses, then staging another partial file, the
        // result must still equal the whole file.
        server.setPlainResponses(true);
        TestContent.write(new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "whole/file.bin"), java.util.Arrays.copyOf(whole, 120000));
        runToEnd(task("file.bin", "whole"));
        assertArrayEquals(whole, Files.readAllBytes(new File(finalDir("whole"), "file.bin").toPath()));
    }
}
