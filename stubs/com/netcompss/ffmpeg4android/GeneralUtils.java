/*
 * Stands in for the ffmpeg4android library's GeneralUtils: reads the status line that LoadJNI
 * ends its log with, and the app's versionName.
 */
package com.netcompss.ffmpeg4android;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class GeneralUtils {

    static final String STATUS = "Transcoding Status: ";

    /** The log's status line; a log that has none tells of a failed run. */
    public static String getReturnCodeFromLog(String logPath) {
        String log;
        try {
            log = readLog(logPath);
        } catch (IOException e) {
            return STATUS + "Failed";
        }
        int start = log.lastIndexOf(STATUS);
        if (start < 0) {
            return STATUS + "Failed";
        }
        return log.substring(start).split("[\r\n]")[0];
    }

    static String readLog(String logPath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(logPath)), StandardCharsets.ISO_8859_1);
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
