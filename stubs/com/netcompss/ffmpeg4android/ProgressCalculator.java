/*
 * Stands in for the ffmpeg4android library's ProgressCalculator: the share of the input done, read
 * from ffmpeg's output in LoadJNI's log ("Duration:" of the input, the last "time=").
 */
package com.netcompss.ffmpeg4android;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProgressCalculator {

    private static final Pattern DURATION = Pattern.compile("Duration: (\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");
    private static final Pattern TIME = Pattern.compile("time=(\\d+):(\\d\\d):(\\d\\d(?:\\.\\d+)?)");

    private final String logPath;
    // The input's length in seconds, once the log has told it
    private double durationSeconds;

    public ProgressCalculator(String logPath) {
        this.logPath = logPath;
    }

    /** 0 while nothing is known, 1 to 99 while ffmpeg runs, 100 once the log has its status line. */
    public int calcProgress() {
        String log;
        try {
            log = GeneralUtils.readLog(logPath);
        } catch (IOException e) {
            return 0;
        }
        if (log.contains(GeneralUtils.STATUS)) {
            return 100;
        }
        Matcher duration = DURATION.matcher(log);
        if (durationSeconds == 0 && duration.find()) {
            durationSeconds = seconds(duration);
        }
        Matcher time = TIME.matcher(log);
        double done = -1;
        while (time.find()) {
            done = seconds(time);
        }
        if (durationSeconds <= 0 || done < 0) {
            return 0;
        }
        return (int) Math.max(1, Math.min(99, done * 100 / durationSeconds));
    }

    public void initCalcParamsForNextInter() {
        durationSeconds = 0;
    }

    private static double seconds(Matcher m) {
        return Integer.parseInt(m.group(1)) * 3600 + Integer.parseInt(m.group(2)) * 60
                + Double.parseDouble(m.group(3));
    }
}
