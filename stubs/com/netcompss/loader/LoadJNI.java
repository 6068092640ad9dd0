/*
 * Stands in for the ffmpeg4android library's LoadJNI: the device's native ffmpeg is not here, so
 * run() hands the command to the ffmpeg program (Debian's ffmpeg package) and writes its output,
 * then one status line, to workFolder + "vk.log". As on a device, /sdcard/ is the external storage.
 */
package com.netcompss.loader;

import android.content.Context;
import android.os.Environment;

import com.netcompss.ffmpeg4android.CommandValidationException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LoadJNI {

    private Process process;
    private volatile boolean stopped;

    public void run(String[] command, String workFolder, Context context) throws CommandValidationException {
        File log = new File(workFolder + "vk.log");
        List<String> args = new ArrayList<String>();
        args.add("ffmpeg");
        for (int i = 1; i < command.length; i++) {
            args.add(command[i].startsWith("/sdcard/")
                    ? Environment.getExternalStorageDirectory() + command[i].substring("/sdcard".length())
                    : command[i]);
        }
        String refused = command.length == 0 || !"ffmpeg".equals(command[0]) ? "the command is not ffmpeg" : null;
        for (int i = 1; i < args.size(); i++) {
            if ("-i".equals(args.get(i - 1)) && !new File(args.get(i)).isFile()) {
                refused = "input file not found: " + args.get(i);
            }
        }
        if (refused != null) {
            writeLog(log, refused + "\nTranscoding Status: Failed\n", false);
            throw new CommandValidationException(refused);
        }
        writeLog(log, "", false);

        String status = "Failed";
        try {
            ProcessBuilder builder = new ProcessBuilder(args).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
            synchronized (this) {
                process = builder.start();
                if (stopped) {
                    process.destroy();
                }
            }
            process.getOutputStream().close();
            int exitCode = process.waitFor();
            status = exitCode == 0 ? "Finished OK" : stopped ? "Stopped" : "Failed";
        } catch (IOException | InterruptedException e) {
            writeLog(log, e + "\n", true);
        }
        writeLog(log, "\nTranscoding Status: " + status + "\n", true);
    }

    /** Ends the ffmpeg that run() started. */
    public synchronized void fExit(Context context) {
        stopped = true;
        if (process != null) {
            process.destroy();
        }
    }

    private static void writeLog(File log, String text, boolean append) {
        try (FileWriter writer = new FileWriter(log, append)) {
            writer.write(text);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + log, e);
        }
    }
}
