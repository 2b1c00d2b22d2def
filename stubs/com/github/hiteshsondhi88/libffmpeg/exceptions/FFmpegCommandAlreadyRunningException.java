/*
 * Stand-in for FFmpegAndroid, which no registry here serves and whose Android ffmpeg binary does not
 * run on this machine: it runs Debian's ffmpeg with exactly the arguments given.
 */
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
