/*
 * Stands in for the ffmpeg4android library's CommandValidationException: LoadJNI.run throws it
 * for a command that it refuses to run.
 */
package com.netcompss.ffmpeg4android;

public class CommandValidationException extends Exception {

    public CommandValidationException(String message) {
        super(message);
    }
}
