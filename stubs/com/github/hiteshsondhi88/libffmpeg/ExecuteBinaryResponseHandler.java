/*
 * Stand-in for FFmpegAndroid, which no registry here serves and whose Android ffmpeg binary does not
 * run on this machine: it runs Debian's ffmpeg with exactly the arguments given.
 */
package com.github.hiteshsondhi88.libffmpeg;

/** Told of one command: onStart, onProgress for each line, onSuccess or onFailure, onFinish. */
public class ExecuteBinaryResponseHandler {

    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
