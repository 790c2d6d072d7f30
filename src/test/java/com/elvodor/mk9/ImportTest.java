/*
 * Checks that the launcher imports a game from a disc image or from a folder that the test
 * documents provider serves. It also checks that refused or failing imports leave an earlier game
 * in place, and that the Advanced tab removes an imported game. provider() fills the provider's
 * folder before each test, and pick drives the import dialog and returns the picker's answer.
 * assertImported and assertError then poll the main looper until the worker's result appears.
 */
package com.elvodor.mk9;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.format.Formatter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * These are positions in the import dialog's list; pick passes each as both the position and
     * the id to performItemClick.
     */
    private static final int ISO = 0, FOLDER = 1; // items of the import choice
    private File shared;

    /**
     * The folder "game" and game.iso hold the same two files: default.xex (5 bytes) and
     * media/intro.bik (3 bytes). This lets assertImported check both import paths against one set
     * of contents.
     */
    @Before public void provider() throws Exception {
        shared = LocalDocumentsProvider.register();
        write("game/default.xex", "XEX2!");
        write("game/media/intro.bik", "bik");
        Files.write(new File(shared, "game.iso").toPath(), image("default.xex"));
    }

    @Test public void importsDiscImage() throws Exception {
        assertImported(pick(Ui.launcher().get(), ISO, LocalDocumentsProvider.document("game.iso")));
    }

    @Test public void importsFolder() throws Exception {
        assertImported(pick(Ui.launcher().get(), FOLDER, LocalDocumentsProvider.tree("game")));
    }

    @Test public void refusedImportsKeepEarlierGame() throws Exception {
        write("notes.txt", "not a disc");
        write("empty/readme.txt", "no game");
        // This is a well-formed volume whose executable record is named default.xez, so no
        // default.xex is present and the import is expected to fail with err_core_missing.
        Files.write(new File(shared, "other.iso").toPath(), image("default.xez"));
        // A folder whose second file cannot be read fails after the copy has begun.
        write("broken/default.xex", "XEX2!");
        new File(shared, "broken/media").mkdir();
        // The provider lists children sorted by name, so default.xex is copied before media/gone,
        // whose link target does not exist and cannot be opened.
        Files.createSymbolicLink(new File(shared, "broken/media/gone").toPath(), new File("missing").toPath());
        LauncherActivity a = Ui.launcher().get();
        File game = GameImporter.gameDir(a);

        // No game exists yet, so a refused import must leave no game directory behind.
        assertError(pick(a, ISO, LocalDocumentsProvider.document("notes.txt")), R.string.err_not_iso);
        assertFalse(game.exists());
        pick(a, FOLDER, LocalDocumentsProvider.tree("game"));
        // The folder import must finish before the refusals below run, so that they are tested
        // against an existing game.
        Ui.await(() -> GameImporter.isImported(a) && Ui.text(a, R.string.play).isEnabled());
        assertError(pick(a, FOLDER, LocalDocumentsProvider.tree("empty")), R.string.err_not_game_pkg);
        assertError(pick(a, ISO, LocalDocumentsProvider.document("other.iso")), R.string.err_core_missing);
        assertError(pick(a, FOLDER, LocalDocumentsProvider.tree("broken")), R.string.err_open_file);
        assertEquals("XEX2!", read(new File(game, "default.xex")));
        assertEquals("bik", read(new File(game, "media/intro.bik")));
        // Besides "user", the game directory's parent may hold only the game directory, so no
        // failed import may leave another directory there.
        assertArrayEquals(new String[]{"game"}, game.getParentFile()
                .list((dir, name) -> new File(dir, name).isDirectory() && !name.equals("user")));
        assertTrue(Ui.text(a, R.string.play).isEnabled());
    }

    @Test public void removesGame() throws Exception {
        File game = GameImporter.gameDir(RuntimeEnvironment.getApplication());
        new File(game, "media").mkdirs();
        Files.write(new File(game, "default.xex").toPath(), new byte[4]);
        LauncherActivity a = Ui.launcher().get();
        Ui.click(a, R.string.tab_advanced);
        Ui.click(a, R.string.remove_game);
        Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.await(() -> !game.exists());
        assertTrue(Ui.text(a, R.string.chip_not_imported).isShown());
        assertFalse(Ui.text(a, R.string.play).isEnabled());
        assertFalse(game.exists());
    }

    /** Home -> Import -> the item, then the picker's answer through onActivityResult. */
    private static LauncherActivity pick(LauncherActivity a, int item, Uri picked) {
        // The button's text changes once a game is imported, so the label to click is chosen from
        // isImported.
        Ui.click(a, GameImporter.isImported(a) ? R.string.btn_reimport : R.string.btn_import);
        ListView items = Ui.dialog().getListView();
        items.performItemClick(null, item, item);
        Ui.idle();
        // The dialog item starts a picker for a result, and the test answers it with RESULT_OK and
        // the picked Uri as the data.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
        return a;
    }

    private static void assertImported(LauncherActivity a) throws Exception {
        // The expected summary is 2 files and 8 bytes: 5 for "XEX2!" plus 3 for "bik".
        String message = a.getString(R.string.import_result, 2, Formatter.formatFileSize(a, 8));
        Ui.await(() -> Ui.allText(Ui.root(a)).contains(message));
        File game = GameImporter.gameDir(a);
        assertEquals("XEX2!", read(new File(game, "default.xex")));
        assertEquals("bik", read(new File(game, "media/intro.bik")));
        assertTrue(Ui.text(a, R.string.play).isEnabled());
        assertTrue(Ui.text(a, R.string.chip_verified).isShown());
    }

    private static void assertError(LauncherActivity a, int error) throws Exception {
        // The dialog is dismissed so that the next pick does not find this error dialog still
        // showing.
        Ui.await(() -> Ui.dialog().isShowing() && Ui.dialogText().contains(a.getString(error)));
        Ui.dialog().dismiss();
    }

    private void write(String path, String text) throws Exception {
        File file = new File(shared, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * A minimal XDVDFS volume: the header at 64 KiB names the root directory (sector 33), which
     * holds the executable (data at sector 35) and the folder media (sector 34) with intro.bik.
     */
    private static byte[] image(String executable) {
        // The buffer is 37 sectors of 0x800 bytes, enough for sector 36, which holds intro.bik;
        // the header offset 0x10000 is sector 32.
        ByteBuffer image = ByteBuffer.allocate(37 * 0x800).order(ByteOrder.LITTLE_ENDIAN);
        image.position(0x10000);
        // After the magic text come the root directory's sector (33) and its size (one 0x800-byte
        // sector).
        image.put("MICROSOFT*XBOX*MEDIA".getBytes()).putInt(33).putInt(0x800);
        // Each record: left and right links (4-byte units), sector, size, attributes, name.
        record(image, 33 * 0x800, 7, 35, 5, 0, executable); // right link to the record at byte 28
        // Attribute 0x10 marks media as a folder whose table fills sector 34.
        record(image, 33 * 0x800 + 28, 0, 34, 0x800, 0x10, "media");
        record(image, 34 * 0x800, 0, 36, 3, 0, "intro.bik");
        image.position(35 * 0x800);
        image.put("XEX2!".getBytes());
        image.position(36 * 0x800);
        image.put("bik".getBytes());
        return image.array();
    }

    private static void record(ByteBuffer image, int at, int right, int sector, int size, int attributes,
            String name) {
        image.position(at);
        // The left link is always 0, and the name length is stored in one byte before the name's
        // bytes.
        image.putShort((short) 0).putShort((short) right).putInt(sector).putInt(size)
                .put((byte) attributes).put((byte) name.length()).put(name.getBytes());
    }
}
