/*
 * Drives several launcher jobs end to end: DLC installs from picked packages, the package
 * file-table reader, save backup and restore through zips, the crash log, and the About tab. Picks
 * are answered by replying to the activity result the button started. stfs() builds a minimal
 * package header whose title id decides acceptance. The backup and restore dialogs may appear
 * later, so awaitDialog waits for a showing dialog other than the one passed; this tells the
 * restore confirmation apart from the result.
 */
package com.elvodor.mk9;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ExistingJobsTest {
    /** Job 10: two picked packages, one queued and one refused by title; Home lists the DLC. */
    @Test public void dlcQueuedRefusedAndListed() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        // An empty default.xex in the game dir, set up before the DLC button is used.
        write(new File(GameImporter.gameDir(a), "default.xex"), "");
        // A folder already in the content tree, under the same title id the first package carries;
        // Home must list it as done.
        new File(GameImporter.userDir(a), "Content/0000000000000000/575207FD/00000002/Old Pack").mkdirs();
        Ui.click(a, R.string.tab_home);
        Ui.click(a, R.string.btn_install_dlc);
        // Two packages in one pick, with title ids 0x575207FD and 0x12345678.
        ClipData clip = ClipData.newRawUri("dlc", stfs(a, "a.pkg", 0x575207FD, "Kombat Pack"));
        clip.addItem(new ClipData.Item(stfs(a, "b.pkg", 0x12345678, "Other")));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, picked);
        Ui.idle();
        String text = Ui.dialogText();
        // One dialog lists both results: the ready heading with Kombat Pack, a blank line, then
        // the failed heading with the refusal, whose id is printed as eight hex digits without 0x.
        assertTrue(text, text.contains(a.getString(R.string.dlc_ready) + "\n• Kombat Pack\n\n"
                + a.getString(R.string.dlc_failed) + "\n• " + a.getString(R.string.err_dlc_not_cc, "12345678")));
        // Only the accepted package lands in the inbox.
        assertEquals(1, DlcManager.inbox(a).list().length);
        assertRow(a, "Kombat Pack", R.string.dlc_pending);
        assertRow(a, "Old Pack", R.string.dlc_done);
    }

    /** Job 10's package reader: an unused file-table slot leaves later entries' parent links intact. */
    @Test public void stfsPathsFollowTableSlots() throws Exception {
        // A header-only package from stfs(), grown below into a file with a file table.
        File file = new File(stfs(Ui.launcher().get(), "t.pkg", 0x575207FD, "T").getPath());
        // 0xB0C0 covers the table block at 0xB000 up to the end of slot 2; at 0x40 bytes per slot,
        // slot 2 spans 0xB080 to 0xB0C0.
        ByteBuffer b = ByteBuffer.allocate(0xB0C0);
        // The header goes in from position 0; everything after it stays zero, so slot 0 reads as
        // unused.
        b.put(Files.readAllBytes(file.toPath()));
        b.put(0x37B, (byte) 1).put(0x37C, (byte) 1); // read-only, one table block: block 0 at 0xB000
        // Slot 0 unused, slot 1 the folder "Data" at the root, slot 2 "a.bin" inside slot 1.
        b.position(0xB040);
        // Slot 1 starts at 0xB040; its short at 0xB072 is -1, the root as parent.
        b.put("Data".getBytes(UTF_8)).put(0xB068, (byte) 0x84).putShort(0xB072, (short) -1);
        b.position(0xB080);
        // Slot 2's short at 0xB0B2 is 1, the slot index of Data, even though with slot 0 unused
        // Data is the first entry listed.
        b.put("a.bin".getBytes(UTF_8)).put(0xB0A8, (byte) 5).putShort(0xB0B2, (short) 1);
        Files.write(file.toPath(), b.array());
        List<String> paths = new ArrayList<>();
        try (FileChannel ch = FileChannel.open(file.toPath())) {
            for (StfsPackage.Entry e : new StfsPackage(ch).entries) paths.add(e.path);
        }
        // Slot 0 yields no entry, and a.bin's path is built through its parent's name.
        assertEquals(Arrays.asList("Data", "Data/a.bin"), paths);
    }

    /** Job 19: the backup leaves out the top-level cache; restore brings a save back; an empty zip fails. */
    @Test public void backupAndRestoreSaves() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        File user = GameImporter.userDir(a);
        File save = new File(user, "save/slot.sav");
        write(save, "first");
        // A top-level cache folder, which the backup must leave out.
        write(new File(user, "cache/shader.bin"), "x");
        // A cache folder deeper down, which must be kept: only the one at the top of the user dir
        // is excluded.
        write(new File(user, "save/cache/kept.bin"), "y");
        Ui.click(a, R.string.tab_advanced);
        File zip = new File(a.getCacheDir(), "backup.zip");
        pick(a, R.string.saves_backup, zip);
        // Null, since no earlier dialog has to be told apart here.
        awaitDialog(null, a.getString(R.string.saves_backup_done));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        }
        // config.toml is in the backup too; the launcher's first run put it in the user dir.
        assertTrue(names.toString(), names.contains("save/slot.sav") && names.contains("config.toml")
                && names.contains("save/cache/kept.bin") && !names.contains("cache/shader.bin"));

        write(save, "changed");
        // The confirm dialog is passed so the wait skips it and holds out for the result.
        awaitDialog(restore(a, zip), a.getString(R.string.saves_restore_done));
        // Restore writes the backed-up content back over the later change.
        assertEquals("first", new String(Files.readAllBytes(save.toPath()), UTF_8));

        File empty = new File(a.getCacheDir(), "empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            // A zip holding only a directory entry and no files must end in an error dialog.
            out.putNextEntry(new ZipEntry("save/"));
        }
        awaitDialog(restore(a, empty), a.getString(R.string.error_title));
    }

    /** Job 24: an uncaught exception on any thread is appended to launcher.log with its trace. */
    @Test public void uncaughtExceptionLandsInLauncherLog() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        // The exception escapes the lambda, so it reaches the thread's uncaught path; join makes
        // sure the thread has finished before the log is read.
        Thread thread = new Thread(() -> { throw new IllegalStateException("crash-24"); }, "crasher");
        thread.start();
        thread.join();
        String log = new String(Files.readAllBytes(
                new File(a.getExternalFilesDir(null), "launcher.log").toPath()), UTF_8);
        // Needs the thread name, the exception, and a stack frame from this class, where the
        // lambda lives.
        assertTrue(log, log.contains("uncaught on crasher")
                && log.contains("IllegalStateException: crash-24")
                && log.contains("at " + ExistingJobsTest.class.getName()));
    }

    /** Job 25: the About tab shows the about text, the credits and the manifest's version. */
    @Test public void aboutShowsTextCreditsAndVersion() throws Exception {
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, R.string.tab_about);
        Ui.text(a, R.string.about_text);
        Ui.text(a, R.string.credits_text);
        // The version name "1.0" formatted into the app_version string.
        Ui.text(Ui.root(a), a.getString(R.string.app_version, "1.0"));
    }

    /** A package header with the fields StfsPackage reads, and no file table. */
    private static Uri stfs(Activity a, String name, int titleId, String displayName) throws Exception {
        // One BLOCK of zeros with a few fields set; ByteBuffer writes ints big-endian by default.
        ByteBuffer header = ByteBuffer.allocate(StfsPackage.BLOCK);
        header.put("LIVE".getBytes(UTF_8));
        header.putInt(0x340, 0x971A);
        header.putInt(0x344, DlcManager.CONTENT_MARKETPLACE);
        // The title id that decides whether the package is accepted, as dlcQueuedRefusedAndListed
        // shows.
        header.putInt(0x360, titleId);
        header.position(0x411);
        // The display name in UTF-16BE; this is the text the Home rows and the dialog show, such
        // as "Kombat Pack".
        header.put(displayName.getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
        File file = new File(a.getCacheDir(), name);
        Files.write(file.toPath(), header.array());
        return Uri.fromFile(file);
    }

    private static void assertRow(Activity a, String name, int chip) {
        // The row is the name's parent view; its texts must include the chip's label.
        View row = (View) Ui.text(Ui.root(a), name).getParent();
        assertTrue(Ui.allText(row), Ui.allText(row).contains(a.getString(chip)));
    }

    private static void pick(Activity a, int button, File file) {
        Ui.click(a, button);
        // Replies to the start the button made with RESULT_OK and the file's Uri.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.idle();
    }

    /** Picks the zip for Restore and confirms; returns the confirmation dialog. */
    private static AlertDialog restore(Activity a, File zip) {
        pick(a, R.string.saves_restore, zip);
        AlertDialog confirm = Ui.dialog();
        // performClick returns false when the positive button has no click listener, which fails
        // here.
        assertTrue(confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        return confirm;
    }

    private static void awaitDialog(AlertDialog before, String text) throws Exception {
        // Only a showing dialog other than before passes, so a result dialog is never confused
        // with the confirm dialog it follows.
        Ui.await(() -> Ui.dialog() != null && Ui.dialog() != before && Ui.dialog().isShowing());
        assertTrue(Ui.dialogText(), Ui.dialogText().contains(text));
    }

    private static void write(File file, String text) throws Exception {
        // Parent folders first, since nested save and cache paths do not exist yet.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(UTF_8));
    }
}
