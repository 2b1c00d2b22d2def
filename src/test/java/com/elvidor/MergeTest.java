package com.elvidor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MergeTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();
    private Host host;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @Before
    public void setUp() {
        host = new Host(storage.getRoot());
        PrintStream out = System.out;
        System.setOut(new PrintStream(out) {
            @Override
            public void println(String line) {
                super.println(line);
                synchronized (printed) {
                    printed.writeBytes((line + "\n").getBytes());
                }
            }
        });
    }

    static String run(String... command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    private File clip(String name, int seconds) throws Exception {
        File file = new File(storage.getRoot(), name);
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=1280x720:rate=25", "-f", "lavfi",
                "-i", "sine=frequency=880:sample_rate=44100", "-t", String.valueOf(seconds), "-c:v", "libx264",
                "-pix_fmt", "yuv420p", "-c:a", "aac", "-ac", "2", file.getPath());
        return file;
    }

    private File movies(String name) {
        return new File(storage.getRoot(), "Movies/ElvidorApp/m/" + name);
    }

    @Test
    public void mergeRun() throws Exception {
        ReadableArray captions = Arguments.fromList(Arrays.asList("Hello", "World"));
        ReadableArray videos = Arguments.fromList(Arrays.asList(clip("a.mp4", 2).getPath(), clip("b.mp4", 3).getPath()));
        host.call(p -> host.module.startingMerger("m", p));
        host.call(p -> host.module.createImageVideo(captions, 0, p));
        host.call(p -> host.module.createImageVideo(captions, 1, p));
        host.call(p -> host.module.createMergeClipArrays(captions, videos, p));
        host.call(host.module::mergeVideos);
        host.call(host.module::createAudio);
        Host.Result tracks = host.call(host.module::mergeTracks);
        host.call(host.module::finishingMerger);
        System.err.println(run("ls", "-lR", storage.getRoot().getPath()));
        System.err.println(run("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_name,width,height", movies("finalVideo.mp4").getPath()));
    }
}
