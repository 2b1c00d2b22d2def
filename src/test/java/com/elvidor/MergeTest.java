/*
 * Runs the merge steps against real ffmpeg and ffprobe binaries on the PATH, and checks the files
 * they leave under Movies/ElvidorApp. setUp wraps System.out so every printed line is also kept in
 * printed. This lets a test count the progress events and promise results that are printed.
 */
package com.elvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Host host;
    private final List<String> printed = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host(storage.getRoot());
        // println writes to the console and also into printed. The lock is needed because the
        // native-modules thread adds lines while the test thread counts them.
        System.setOut(new PrintStream(System.out) {
            @Override
            public void println(String line) {
                super.println(line);
                synchronized (printed) {
                    printed.add(line);
                }
            }
        });
    }

    /**
     * Runs an external command with stderr passed through, fails the test on a non-zero exit, and
     * returns stdout as bytes.
     */
    private static byte[] run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        byte[] output = process.getInputStream().readAllBytes();
        assertEquals(0, process.waitFor());
        return output;
    }

    private static String probe(File file, String entries) throws Exception {
        // compact=p=0:nk=1 prints bare values, one line per stream, joined by a bar, e.g.
        // h264|1280|720|yuv420p.
        return new String(run("ffprobe", "-v", "error", "-show_entries", entries, "-of", "compact=p=0:nk=1", file.getPath())).trim();
    }

    private static double duration(File file) throws Exception {
        return Double.parseDouble(probe(file, "format=duration"));
    }

    /**
     * Reads 0.8 s of audio from start and parses the mean_volume line of volumedetect;
     * "mean_volume: -20.5 dB" gives -20.5.
     */
    private static double meanVolume(File file, String start) throws Exception {
        Process process = new ProcessBuilder("ffmpeg", "-ss", start, "-t", "0.8", "-i", file.getPath(), "-vn",
                "-af", "volumedetect", "-f", "null", "-").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        String mean = output.substring(output.indexOf("mean_volume: ") + 13);
        return Double.parseDouble(mean.substring(0, mean.indexOf(" dB")));
    }

    private File clip(String name, int seconds) throws Exception {
        File file = new File(storage.getRoot(), name);
        // Makes a 1280x720, 25 fps test pattern with an 880 Hz tone, encoded as H.264 with stereo
        // AAC, lasting the given number of seconds.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25", "-f", "lavfi",
                "-i", "sine=frequency=880:sample_rate=44100", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", file.getPath());
        return file;
    }

    private File movies(String identifier, String name) {
        return new File(storage.getRoot(), "Movies/ElvidorApp/" + identifier + "/" + name);
    }

    private long events() {
        synchronized (printed) {
            return printed.stream().filter(line -> line.equals("event ffmpegProgress {}")).count();
        }
    }

    @Test
    public void captionClipShowsTheCaptionWithASilentTrack() throws Exception {
        // Another command of the app still holds FFmpeg when the caption clip is asked for.
        FFmpeg ffmpeg = FFmpeg.getInstance(host.context);
        new Thread(() -> {
            try {
                ffmpeg.execute(new String[]{"-f", "lavfi", "-i", "sine", "-t", "2", "-f", "null", "-"}, new ExecuteBinaryResponseHandler());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
        // Waits until the other command really holds FFmpeg, so createImageVideo meets a busy
        // binary.
        Host.until(ffmpeg::isFFmpegCommandRunning);
        host.call(p -> host.module.startingMerger("m", p));
        host.call(p -> host.module.createImageVideo(Arguments.fromList(Arrays.asList("Hello")), 0, p));
        File clip = movies("m", "iHello.mp4");
        // The caption clip lasts 3 s and has a 44.1 kHz stereo AAC track alongside 1280x720 H.264.
        assertEquals(3, duration(clip), 0.1);
        assertEquals("h264|1280|720|yuv420p\naac|44100|2", probe(clip, "stream=codec_name,width,height,pix_fmt,sample_rate,channels"));
        // Exactly two progress events are printed for this one caption clip.
        assertEquals(2, events());

        // A gray frame is one byte per pixel with 1280 bytes per row, so i % 1280 is x and i /
        // 1280 is y.
        byte[] frame = run("ffmpeg", "-v", "error", "-i", clip.getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "gray", "-");
        int white = 0;
        for (int i = 0; i < frame.length; i++) {
            // The centre box spans x 321 to 959 and y 241 to 479. Over 500 bright pixels there
            // show the text, and every pixel outside must be near black.
            boolean centre = Math.abs(i % 1280 - 640) < 320 && Math.abs(i / 1280 - 360) < 120;
            if (centre && (frame[i] & 0xff) > 200) white++;
            assertTrue("black around the caption", centre || (frame[i] & 0xff) < 30);
        }
        assertTrue(white > 500);
    }

    @Test
    public void mergeRunMakesTheFinalVideoThenStartsFresh() throws Exception {
        File a = clip("a.mp4", 2);
        File b = clip("b.mp4", 3);
        ReadableArray captions = Arguments.fromList(Arrays.asList("Hello", "World"));
        host.call(p -> host.module.startingMerger("m", p));
        host.call(p -> host.module.createImageVideo(captions, 0, p));
        host.call(p -> host.module.createImageVideo(captions, 1, p));
        // fromList turns each File into its path string.
        host.call(p -> host.module.createMergeClipArrays(captions, Arguments.fromList(Arrays.asList(a, b)), p));
        host.call(host.module::mergeVideos);
        host.call(host.module::createAudio);
        Host.Result tracks = host.call(host.module::mergeTracks);
        host.call(host.module::finishingMerger);

        File finalVideo = movies("m", "finalVideo.mp4");
        assertEquals(finalVideo.getPath(), ((WritableMap) tracks.value).getString("finalVideoPath"));
        // Two 3 s caption clips plus the 2 s and 3 s videos make 11 s.
        assertEquals(11, duration(finalVideo), 1);
        assertEquals("h264\naac", probe(finalVideo, "stream=codec_name"));
        // Taking the mean at 5 s as the reference, the first and last 0.8 s must each be over 6 dB
        // quieter, which shows the music fades in and out.
        assertTrue("faded in", meanVolume(finalVideo, "0") < meanVolume(finalVideo, "5") - 6);
        assertTrue("faded out", meanVolume(finalVideo, "10") < meanVolume(finalVideo, "5") - 6);

        // A second merge holds only its own clips; the clip without a caption is left out.
        ReadableArray again = Arguments.fromList(Arrays.asList("Again"));
        host.call(p -> host.module.startingMerger("n", p));
        host.call(p -> host.module.createImageVideo(again, 0, p));
        host.call(p -> host.module.createMergeClipArrays(again, Arguments.fromList(Arrays.asList(a, b)), p));
        host.call(host.module::mergeVideos);
        // 5 s is the 3 s caption clip plus the 2 s video a; nothing from the first run is in it.
        assertEquals(5, duration(movies("n", "tempRepackVideo.mp4")), 0.5);
    }

    @Test
    public void cleanupKeepsTheFinalVideo() throws Exception {
        // An empty name gives the identifier's folder itself.
        File videos = movies("m", "");
        File music = new File(storage.getRoot(), "Music/ElvidorApp/m");
        // Stands in for a run's leftovers: .ts intermediates, a folder named like a .ts file, .mp4
        // files and a music file.
        assertTrue(new File(videos, "folder.ts").mkdirs() && music.mkdirs());
        for (String name : new String[]{"intermediate1.ts", "finalVideo.ts", "iA.mp4", "finalVideo.mp4"}) {
            assertTrue(new File(videos, name).createNewFile());
        }
        assertTrue(new File(music, "loopedAudioFileFade.mp3").createNewFile());
        host.call(p -> host.module.startingMerger("m", p));
        host.run(host.module::cleanup);
        // After cleanup, finalVideo.ts is the only .ts entry getFileList reports, and the
        // identifier's music folder is empty.
        assertEquals(Arrays.asList("finalVideo.ts"), names(host.module.getFileList(videos, ".ts")));
        assertEquals(0, music.list().length);

        // Called directly with .mp4, cleanUpTempFiles removes iA.mp4 but leaves finalVideo.mp4.
        host.module.cleanUpTempFiles(videos, ".mp4");
        assertEquals(Arrays.asList("finalVideo.mp4"), names(host.module.getFileList(videos, ".mp4")));
    }

    private static List<String> names(List<File> files) {
        List<String> names = new ArrayList<>();
        for (File file : files) names.add(file.getName());
        return names;
    }

    @Test
    public void cancelProcessEndsTheRunningCommand() throws Exception {
        List<String> calls = new ArrayList<>();
        // The sine input has no duration limit, so the command runs until it is cancelled.
        Thread command = new Thread(() -> {
            try {
                FFmpeg.getInstance(host.context).execute(new String[]{"-f", "lavfi", "-i", "sine", "-f", "null", "-"},
                        new ExecuteBinaryResponseHandler() {
                            @Override
                            public void onFailure(String message) {
                                calls.add("failure");
                            }

                            @Override
                            public void onFinish() {
                                calls.add("finish");
                            }
                        });
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        command.start();
        Host.until(FFmpeg.getInstance(host.context)::isFFmpegCommandRunning);
        // cancelProcess must make the command call onFailure and then onFinish, and its thread
        // must end within 5 s.
        host.run(host.module::cancelProcess);
        command.join(5000);
        assertFalse(command.isAlive());
        assertEquals(Arrays.asList("failure", "finish"), calls);
    }
}
