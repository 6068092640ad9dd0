/*
 * Drives ProgressBarExample by hand from Maven under Robolectric and prints every step. Worker
 * threads reach the screen only through the main looper, so each wait here calls idle() on it. The
 * run shows the screen, sets the bitrate, and taps Convert. It then polls until a toast appears,
 * lists the new MP3s and taps Play if it became visible.
 */
package com.gardabex.videotoaudio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the host's and the user's part. Opens ProgressBarExample on the video named by
 * -Dvideo, picks -Dbitrate, taps Convert and then Play, printing what the screen shows. Its
 * external storage (/sdcard) is target/sdcard. Run as:
 * mvn -q test -Dtest=Launch -Dvideo=FILE [-Dbitrate="64 Kbps"]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        // Sends the app's log lines to stdout, so they interleave with the "==" lines printed
        // here.
        ShadowLog.stream = System.out;
        // Set before the activity is built, so anything it does in onCreate already sees this
        // external storage directory.
        ShadowEnvironment.setExternalStorageDirectory(new File("target/sdcard").getAbsoluteFile().toPath());
        String video = new File(Objects.requireNonNull(System.getProperty("video"), "-Dvideo=FILE names the video"))
                .getAbsolutePath();
        // An absolute path keeps the input independent of the directory Maven runs in.
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("path", video);
        ProgressBarExample activity = Robolectric.buildActivity(ProgressBarExample.class, intent).setup().get();
        Looper looper = Looper.getMainLooper();
        // Runs work already posted to the main thread, such as the ad load result, before the
        // first screen print.
        shadowOf(looper).idle();
        printControls(activity);

        Spinner spinner = activity.findViewById(R.id.spinner);
        // Without -Dbitrate the current item is kept. A name that matches no item leaves the
        // selection unchanged.
        String bitrate = System.getProperty("bitrate", spinner.getSelectedItem().toString());
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(bitrate)) {
                spinner.setSelection(i);
            }
        }
        shadowOf(looper).idle();
        System.out.println("== Bitrate: " + spinner.getSelectedItem());

        System.out.println("== Tap Convert");
        // Rounded down to whole seconds because modification times may have only second precision.
        // For example, 12345678 ms becomes 12345000, so an MP3 written within that same second
        // still counts as new.
        long tapped = System.currentTimeMillis() / 1000 * 1000;
        activity.findViewById(R.id.invokeButton).performClick();
        System.out.println("== Dialog: " + shadowOf(activity.progressBar).getTitle());
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        int progress = -1;
        // There is no time limit: the loop ends only once some toast has been shown, as happens
        // when the conversion ends or fails.
        while (toasts.isEmpty()) {
            // Prints only on change, so polling every 100 ms does not repeat the same percentage.
            if (activity.progressBar.getProgress() != progress) {
                progress = activity.progressBar.getProgress();
                System.out.println("== Progress: " + progress + "%");
            }
            Thread.sleep(100);
            shadowOf(looper).idle();
        }
        for (Toast toast : toasts) {
            // The shadow keeps the toast's text in a field named "text", read here through
            // reflection.
            System.out.println("== Toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        File[] made = new File(Environment.getExternalStorageDirectory(), "videoToAudio").listFiles();
        // listFiles gives null when the videoToAudio folder was never created, so an empty array
        // takes its place.
        for (File mp3 : made == null ? new File[0] : made) {
            if (mp3.lastModified() >= tapped) {
                System.out.println("== MP3: " + mp3 + " (" + mp3.length() + " bytes)");
            }
        }
        printControls(activity);

        if (activity.findViewById(R.id.btnplay).getVisibility() == View.VISIBLE) {
            System.out.println("== Tap Play");
            activity.findViewById(R.id.btnplay).performClick();
            // Robolectric does not start the activity, it only records the intent, which is read
            // back here.
            Intent play = shadowOf(activity).getNextStartedActivity();
            System.out.println("== Started: " + play.getAction() + " " + play.getDataString() + " " + play.getType());
        }
    }

    private static void printControls(ProgressBarExample activity) {
        Spinner spinner = activity.findViewById(R.id.spinner);
        System.out.println("== Screen: thumbnail " + shown(activity.findViewById(R.id.img))
                + ", bitrate spinner " + shown(activity.findViewById(R.id.lin)) + " at " + spinner.getSelectedItem()
                + ", Convert " + shown(activity.findViewById(R.id.invokeButton))
                + ", Play " + shown(activity.findViewById(R.id.btnplay))
                + ", More apps " + shown(activity.findViewById(R.id.btnmore)));
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
