/*
 * Covers GPU driver packages, the performance hint session, the shared report and the CPU tick
 * reader. Driver zips are built on disk and fed to the launcher's install pick. play() imports the
 * game once and starts it, so later plays in the same test reuse it. frames() steps the main
 * looper 17 ms at a time; this advances the frame clock and also lets dialog button messages run
 * after a tap.
 */
package com.elvodor.mk9;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GpuPerfTest {

    private static LauncherActivity launcher(int tab) throws Exception {
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, tab);
        return a;
    }

    /** Steps the clock frame by frame: the paused Choreographer draws (and lifts the traversal
     *  barrier that holds dialog button messages) only as it does. */
    private static void frames(int count) {
        // 17 ms per step, a little over one 60 Hz frame.
        for (int i = 0; i < count; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
    }

    /** Puts the game in place and starts it with Play. */
    private static ActivityController<GameActivity> play(LauncherActivity a) throws Exception {
        // Imports only on the first call in a test.
        if (!GameImporter.isImported(a)) Ui.gameImported();
        return Ui.play(a);
    }

    private static void pickDriver(Activity a, String meta) throws Exception {
        File zip = new File(a.getCacheDir(), "driver.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // Null leaves meta.json out, which the install must refuse.
            if (meta != null) {
                out.putNextEntry(new ZipEntry("meta.json"));
                out.write(meta.getBytes(StandardCharsets.UTF_8));
            }
            out.putNextEntry(new ZipEntry("lib/libvk_test.so"));
            // Just the four ELF magic bytes; the test only checks that the library is named.
            out.write(new byte[]{0x7f, 'E', 'L', 'F'});
        }
        Ui.click(a, R.string.driver_install);
        // The pick the install button started, answered with the zip's Uri.
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
        Ui.idle();
    }

    @Test
    public void driverFromZipIsListedSelectedPassedToTheGameAndRemoved() throws Exception {
        // A stored renderer name is in place before the launcher starts; commit writes it at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("gpu_info", 0).edit()
                .putString("renderer", "Adreno (TM) 740").commit();
        LauncherActivity a = launcher(R.string.tab_video);
        pickDriver(a, "{\"name\":\"Test\",\"driverVersion\":\"1.2\",\"description\":\"d\","
                + "\"libraryName\":\"libvk_test.so\"}");
        Ui.dialog().dismiss();
        // The new driver's row shows its name and driverVersion from meta.json, with a ● mark.
        Ui.text(Ui.root(a), "\u25cf  Test 1.2");

        play(a);
        File dir = DriverManager.selected(a).dir;
        String args = ShadowLog.getLogsForTag("SDL").toString();
        // The driver folder is passed with a trailing slash, and the library by its libraryName
        // field.
        assertTrue(args, args.contains("--gpu_driver_dir=" + dir.getAbsolutePath() + "/"));
        assertTrue(args, args.contains("--gpu_driver_lib=libvk_test.so"));

        pickDriver(a, null);
        // Without meta.json the zip is refused with its own message.
        assertTrue(Ui.dialogText().contains(a.getString(R.string.err_driver_no_meta)));
        Ui.dialog().dismiss();

        assertTrue(Ui.text(Ui.root(a), "\u25cf  Test 1.2").performLongClick());
        // Confirms the removal; frames(1) then lets the held button message run.
        Ui.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames(1);
        assertFalse(Ui.allText(Ui.root(a)).contains("Test 1.2"));
        // Removing the driver also deletes its folder.
        assertFalse(dir.exists());
    }

    @Test
    public void boostOpensAHintSessionFedWithFrameTimesAndBatteryOpensNone() throws Exception {
        LauncherActivity a = launcher(R.string.tab_video);
        Ui.click(a, R.string.boost_steady);
        ActivityController<GameActivity> game = play(a);
        frames(15);
        assertEquals(1, ShadowPerformanceHintManager.sessions.size());
        ShadowPerformanceHintManager.ShadowSession session = ShadowPerformanceHintManager.sessions.get(0);
        // 1e9 / 60 in long math is 16,666,666 ns, one 60 Hz frame.
        assertEquals(1_000_000_000L / 60, session.targetNanos);
        assertTrue(session.threads.length > 0);
        // 15 frames of 17 ms must give at least 10 reports.
        assertTrue(session.reportedNanos.size() >= 10);
        // Each report must lie between 10 and 25 ms; a 17 ms step meets that.
        for (long nanos : session.reportedNanos) assertTrue(nanos > 10_000_000 && nanos < 25_000_000);
        game.pause().stop().destroy();
        // Closing the game closes the session.
        assertTrue(session.closed);

        Ui.click(a, R.string.boost_battery);
        play(a);
        // Still one: the list from the steady run is not cleared, and battery mode adds none.
        assertEquals(1, ShadowPerformanceHintManager.sessions.size());
    }

    @Test
    public void shareReportHoldsSettingsConfigAndPerfLogTail() throws Exception {
        LauncherActivity a = launcher(R.string.tab_video);
        // boost_max must appear as boost=2 in the report.
        Ui.click(a, R.string.boost_max);
        Ui.text(a, R.string.mute).performClick();
        StringBuilder log = new StringBuilder();
        // 250 numbered lines, more than the report keeps.
        for (int i = 1; i <= 250; i++) log.append("line ").append(i).append('\n');
        Files.write(new File(a.getExternalFilesDir(null), "perf.log").toPath(),
                log.toString().getBytes(StandardCharsets.UTF_8));

        Ui.click(a, R.string.tab_advanced);
        Ui.click(a, R.string.perf_report_share);
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("boost=2") && text.contains("audio_mute = true"));
        // No GLES renderer here: the report says unknown, and that is not kept as the name.
        assertTrue(text, text.contains(a.getString(R.string.gpu_unknown)));
        assertFalse(a.getSharedPreferences("gpu_info", 0).contains("renderer"));
        // The tail is the last 200 lines, 51 to 250, with the final newline dropped.
        assertTrue(text, text.contains("\nline 51\n") && text.endsWith("\nline 250"));
        assertFalse(text, text.contains("line 50\n"));
    }

    @Test
    public void cpuTicksCountsAfterTheLastParenthesisAndFailsAsMinusOne() throws Exception {
        File stat = File.createTempFile("stat", null);
        // Fields from the state S on; 150 and 25 are the 14th and 15th stat fields, user and
        // system ticks.
        String fields = " S 1 2 3 4 5 6 7 8 9 10 150 25 0 0 20 0 8\n";
        Files.write(stat.toPath(), ("42 (a (b) c)" + fields).getBytes(StandardCharsets.UTF_8));
        // The name holds its own parentheses, so fields count from the last ')': 150 + 25 = 175.
        assertEquals(175, PerfBoost.cpuTicks(stat));
        Files.write(stat.toPath(), ("42 name" + fields).getBytes(StandardCharsets.UTF_8));
        // With no parenthesis at all the line is rejected.
        assertEquals(-1, PerfBoost.cpuTicks(stat));
        // A missing file also gives -1.
        assertEquals(-1, PerfBoost.cpuTicks(new File(stat.getPath() + ".missing")));
        stat.delete();
    }
}
