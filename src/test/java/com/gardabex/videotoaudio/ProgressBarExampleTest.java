/*
 * Checks ProgressBarExample against real media under Robolectric. Each test makes its input with
 * the ffmpeg program in a temporary folder and opens the activity with that path in the "path"
 * extra. It then clicks views and checks toasts, view visibility, the MP3 in external storage and
 * started intents. Conversions finish on other threads and reach the UI only when the main looper
 * is idled, which idleUntil does with a limit of about a minute. ffmpeg and ffprobe must be on the
 * PATH.
 */
package com.gardabex.videotoaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Drives ProgressBarExample as the host opens it and a user taps it; ffmpeg makes the inputs. */
@RunWith(RobolectricTestRunner.class)
public class ProgressBarExampleTest {

    /**
     * Each test gets a new folder, deleted afterwards; the inputs and any renamed file live in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void opensVideoRenamedWithUnderscores() throws Exception {
        // The space in the name is what makes the activity rename the file, as checked below.
        File video = video("my clip.mp4", "2");
        ProgressBarExample activity = open(video);

        // The rename happens in place: the spaced name is gone and the underscored one sits in the
        // same folder.
        assertFalse(video.exists());
        assertTrue(new File(folder.getRoot(), "my_clip.mp4").isFile());
        assertEquals("128 Kbps", ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItem());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invokeButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnplay).getVisibility());
    }

    @Test
    public void showsLoadedInterstitial() throws Exception {
        // The app's ad listener prints to System.out, so output is captured here. The finally
        // restores stdout even when open or idle throws.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            open(video("clip.mp4", "1"));
            // InterstitialAd posts its load result to the main looper, so this idle delivers
            // onAdLoaded and whatever the app does in it.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            System.setOut(out);
        }
        // Both messages are matched exactly as the app prints them.
        assertTrue(printed.toString().contains("ad show in block"));
        assertTrue(printed.toString().contains("ads colsed from toastAdListener"));
    }

    @Test
    public void moreAppsOpensStorePage() throws Exception {
        ProgressBarExample activity = open(video("clip.mp4", "1"));
        activity.findViewById(R.id.btnmore).performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/developer?id="));
    }

    @Test
    public void convertsAtChosenBitrateThenPlays() throws Exception {
        ProgressBarExample activity = open(video("clip.mp4", "2"));
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(2);
        // Idling lets the spinner's selection reach the app; index 2 must be the 64 Kbps item,
        // since ffprobe below expects 64000 bits per second.
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.invokeButton).performClick();
        // The dialog shows at once on the click, before any conversion result.
        assertTrue(activity.progressBar.isShowing());
        idleUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Transcoding Status: Finished OK", ShadowToast.getTextOfLatestToast());
        // Also waits for the app's "progress is 100" log line under tag ffmpeg4android before the
        // file and dialog checks.
        idleUntil(() -> ShadowLog.getLogsForTag("ffmpeg4android").stream()
                .anyMatch(log -> log.msg.startsWith("==== progress is 100")));
        File[] made = new File(Environment.getExternalStorageDirectory(), "videoToAudio").listFiles();
        // Exactly one output file is expected, named Final, digits, then .mp3.
        assertEquals(1, made.length);
        assertTrue(made[0].getName().matches("Final\\d+\\.mp3"));
        // nw=1:nk=1 drops section and key names, so the trimmed output is only the stream's bit
        // rate.
        assertEquals("64000", run("ffprobe", "-v", "error", "-show_entries", "stream=bit_rate",
                "-of", "default=nw=1:nk=1", made[0].getPath()).trim());
        // Robolectric's media scanner shadow records each path the app asked to scan.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(made[0].getPath()));
        assertFalse(activity.progressBar.isShowing());
        assertEquals(View.GONE, activity.findViewById(R.id.invokeButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lin).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnplay).getVisibility());

        activity.findViewById(R.id.btnplay).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The Play intent names the device path under /sdcard, not the host folder that LoadJNI
        // maps /sdcard/ to.
        assertEquals("file:///sdcard/videoToAudio/" + made[0].getName(), intent.getDataString());
        assertEquals("audio/mp3", intent.getType());
    }

    @Test
    public void cancelStopsARunningConversion() throws Exception {
        // An hour of 8 kHz sine keeps ffmpeg busy long enough to be cancelled mid-run.
        File input = new File(folder.getRoot(), "long.wav");
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "sine=duration=3600:sample_rate=8000", input.getPath());
        ProgressBarExample activity = open(input);
        activity.findViewById(R.id.invokeButton).performClick();
        // Progress above 0 needs a time= line in the log, so ffmpeg is really running before the
        // cancel.
        idleUntil(() -> activity.progressBar.getProgress() > 0);

        // The dialog's negative button cancels. "Stopped" is what LoadJNI reports when its process
        // exits nonzero after fExit.
        activity.progressBar.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Transcoding Status: Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invokeButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnplay).getVisibility());
    }

    @Test
    public void unreadableInputFails() throws Exception {
        // The file exists, so validation passes; ffmpeg itself then fails on the text content.
        File notVideo = folder.newFile("notes.mp4");
        Files.write(notVideo.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        ProgressBarExample activity = open(notVideo);
        activity.findViewById(R.id.invokeButton).performClick();
        // Two toasts are needed: the failure status, then the pointer to the log, which is the
        // latest.
        idleUntil(() -> ShadowToast.shownToastCount() > 1);

        assertTrue(ShadowToast.showedToast("Transcoding Status: Failed"));
        assertEquals("Check: " + activity.getFilesDir() + "/vk.log for more information.",
                ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.invokeButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lin).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.btnplay).getVisibility());
    }

    @Test
    public void missingInputFailsValidation() throws Exception {
        // The file is never created, so LoadJNI refuses the -i input and throws
        // CommandValidationException.
        ProgressBarExample activity = open(new File(folder.getRoot(), "gone.mp4"));
        activity.findViewById(R.id.invokeButton).performClick();
        idleUntil(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Command Vaidation Failed", ShadowToast.getTextOfLatestToast());
    }

    private ProgressBarExample open(File video) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("path", video.getPath());
        return Robolectric.buildActivity(ProgressBarExample.class, intent).setup().get();
    }

    private File video(String name, String seconds) throws Exception {
        File video = new File(folder.getRoot(), name);
        // A 64x48 picture at 5 frames per second keeps the input small and quick to make. The
        // seconds go straight into both lavfi sources.
        run("ffmpeg", "-v", "error", "-f", "lavfi", "-i", "testsrc=size=64x48:rate=5:duration=" + seconds,
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "mpeg4", "-c:a", "aac", video.getPath());
        return video;
    }

    private static String run(String... command) throws Exception {
        // Merging stderr into stdout gives one stream, and reading it fully before waitFor keeps
        // the child from blocking on a full pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is the assertion message, so a failed command shows what it printed.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    /** Runs the main looper, as the device would, until the worker threads' results have come. */
    private static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 1200 rounds of at least 50 ms give up after a minute or more.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Fails the test if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
