/*
 * Stand-in for FFmpegAndroid, which no registry here serves and whose Android ffmpeg binary does not
 * run on this machine: it runs Debian's ffmpeg with exactly the arguments given.
 */
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs one ffmpeg command at a time, to its end, on the calling thread. */
public class FFmpeg {

    private static FFmpeg instance;

    private boolean running;
    private boolean killed;
    private Process process;

    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running, you are only allowed to run single command at a time");
            }
            running = true;
            killed = false;
        }
        handler.onStart();
        List<String> command = new ArrayList<>();
        command.add("ffmpeg");
        command.addAll(Arrays.asList(cmd));
        StringBuilder output = new StringBuilder();
        try {
            Process started = new ProcessBuilder(command)
                    .redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null")))
                    .start();
            synchronized (this) {
                process = started;
                if (killed) {
                    started.destroy();
                }
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(started.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    handler.onProgress(line);
                }
            }
            if (started.waitFor() == 0) {
                handler.onSuccess(output.toString());
            } else {
                handler.onFailure(output.toString());
            }
        } catch (IOException | InterruptedException e) {
            handler.onFailure(output + e.toString());
        } finally {
            synchronized (this) {
                process = null;
                running = false;
            }
            handler.onFinish();
        }
    }

    public synchronized boolean isFFmpegCommandRunning() {
        return running;
    }

    /**
     * Ends the running command, if any, also one whose process is still starting; its handler
     * still gets onFailure and onFinish.
     */
    public synchronized boolean killRunningProcesses() {
        if (!running) {
            return false;
        }
        killed = true;
        if (process != null) {
            process.destroy();
        }
        return true;
    }
}
