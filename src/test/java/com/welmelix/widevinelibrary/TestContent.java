/*
 * Builds the content served by the download and DRM tests and drives Robolectric's main looper.
 * The content is a static DASH manifest whose video set uses a SegmentTemplate and carries a
 * ContentProtection element holding PSSH, plus an audio set and byte files. write(File) lays the
 * files out under root/content with sizes and patterns fixed by bytes(), so downloads can be
 * compared byte for byte with their sources. waitFor polls a condition while advancing the
 * emulated clock.
 */
package com.welmelix.widevinelibrary;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test content: a DASH manifest with a Widevine pssh, its segments and a plain file. */
final class TestContent {
    /**
     * The same value is embedded in MPD and decoded by WelmelixWVMSDKTest into its DrmInitData, so
     * both use identical init data.
     */
    static final String PSSH = "AAAAMnBzc2gAAAAA7e+LqXnWSs6jyCfc1R0h7QAAABISEGNvbnRlbnQtaWQtMDAwMDE=";
    /**
     * AUDIO_SET is kept as its own constant so a manifest with only the audio set can be built
     * from it.
     */
    static final String AUDIO_SET = "  <AdaptationSet mimeType=\"audio/mp4\"><Representation id=\"a1\" bandwidth=\"100\"><BaseURL>audio.mp4</BaseURL></Representation></AdaptationSet>\n";
    /**
     * A 6 s presentation with segments of duration 2 at timescale 1 gives 3 segments. DASH numbers
     * them from 1 by default, which matches seg-1 to seg-3 written below.
     */
    static final String MPD = "<?xml version=\"1.0\"?>\n"
            + "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\" type=\"static\" mediaPresentationDuration=\"PT6S\">\n"
            + " <Period>\n"
            + "  <AdaptationSet mimeType=\"video/mp4\">\n"
            + "   <ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\"><cenc:pssh>" + PSSH + "</cenc:pssh></ContentProtection>\n"
            + "   <Representation id=\"v1\" bandwidth=\"1000\">\n"
            + "    <SegmentTemplate initialization=\"$RepresentationID$/init.mp4\" media=\"$RepresentationID$/seg-$Number$.m4s\" duration=\"2\" timescale=\"1\"/>\n"
            + "   </Representation>\n"
            + "  </AdaptationSet>\n"
            + AUDIO_SET
            + " </Period>\n"
            + "</MPD>\n";


    /** Writes the content folder: content/a.mpd, its init and 3 segments, audio.mp4 and file.bin. */
    static File write(File root) throws Exception {
        File content = new File(root, "content");
        new File(content, "v1").mkdirs();
        write(new File(content, "a.mpd"), MPD.getBytes(StandardCharsets.UTF_8));
        // The init segment is 100 bytes, each media segment 3000, audio.mp4 50000 and file.bin
        // 300000. file.bin is large enough for the resume test to stage 120000 bytes of it.
        write(new File(content, "v1/init.mp4"), bytes(100, 1));
        for (int i = 1; i <= 3; i++) {
            write(new File(content, "v1/seg-" + i + ".m4s"), bytes(3000, i));
        }
        write(new File(content, "audio.mp4"), bytes(50000, 7));
        write(new File(content, "file.bin"), bytes(300000, 9));
        return content;
    }

    static byte[] bytes(int size, int seed) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // The value is truncated to a byte, and the seed makes each file differ. Seed 1 gives
            // 1, 32, 63; seed 200 gives -56 for its first byte.
            data[i] = (byte) (i * 31 + seed);
        }
        return data;
    }

    static void write(File file, byte[] data) throws Exception {
        // Parent directories are created first so callers can write nested paths such as
        // v1/seg-5.m4s.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    /**
     * Runs the main looper, and moves the emulated clock on for delayed messages such as request
     * retries, until the condition holds; gives up after 10 seconds.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is wall-clock time, while idleFor advances the emulated clock 100 ms
        // per pass, so delayed messages run without real waiting.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // The 20 ms sleep gives background threads and the local servers time to progress
            // between looper passes.
            Thread.sleep(20);
        }
    }

    private TestContent() {
    }
}
