/*
 * Stand-in for the system's documents provider, which on a device serves the file picker's
 * documents and the folder picker's tree: under Robolectric it serves one local folder.
 */
package com.elvodor.mk9;

import android.Manifest;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * Stands in for the system's documents provider that serves shared storage to the pickers on a
 * device: the file picker's documents (ACTION_OPEN_DOCUMENT) and the folder picker's tree
 * (ACTION_OPEN_DOCUMENT_TREE). Under Robolectric it serves one local folder; document ids are
 * "root" for that folder and "root/" + the path below it.
 */
public final class LocalDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.elvodor.mk9.test.documents";
    private static final String ROOT = "root";
    private static final String[] ROOT_COLUMNS = {Root.COLUMN_ROOT_ID, Root.COLUMN_DOCUMENT_ID,
            Root.COLUMN_TITLE, Root.COLUMN_FLAGS};
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS};

    /** Registers the provider under Robolectric, as the system would, and returns its folder. */
    static File register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        // A DocumentsProvider refuses to attach unless it is declared as the system's are.
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        return Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info).get().folder();
    }

    /** The Uri the file picker returns for a file at this path below the folder. */
    static Uri document(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, ROOT + "/" + path);
    }

    /** The Uri the folder picker returns for a folder at this path below the folder. */
    static Uri tree(String path) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, ROOT + "/" + path);
    }

    private File folder() { return new File(getContext().getCacheDir(), "documents"); }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.equals(ROOT) && !documentId.startsWith(ROOT + "/"))
            throw new FileNotFoundException(documentId);
        return new File(folder(), documentId.substring(ROOT.length()));
    }

    @Override public boolean onCreate() {
        return folder().isDirectory() || folder().mkdirs();
    }

    @Override public Cursor queryRoots(String[] projection) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : ROOT_COLUMNS);
        cursor.newRow().add(Root.COLUMN_ROOT_ID, ROOT).add(Root.COLUMN_DOCUMENT_ID, ROOT)
                .add(Root.COLUMN_TITLE, "Local folder")
                .add(Root.COLUMN_FLAGS, Root.FLAG_LOCAL_ONLY | Root.FLAG_SUPPORTS_IS_CHILD);
        return cursor;
    }

    @Override public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        addRow(cursor, documentId, file(documentId));
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentId, String[] projection,
            String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        String[] names = file(parentId).list();
        if (names == null) throw new FileNotFoundException(parentId);
        // Sorted by name, so a walk meets the files in the same order on every machine.
        Arrays.sort(names);
        for (String name : names) addRow(cursor, parentId + "/" + name, new File(file(parentId), name));
        return cursor;
    }

    private static void addRow(MatrixCursor cursor, String documentId, File file) {
        // Flags are 0, so these documents offer no write, delete or rename, unlike the system's
        // provider for shared storage.
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, documentId)
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_MIME_TYPE, file.isDirectory()
                        ? Document.MIME_TYPE_DIR : "application/octet-stream")
                .add(Document.COLUMN_SIZE, file.length())
                .add(Document.COLUMN_FLAGS, 0);
    }

    @Override public boolean isChildDocument(String parentId, String documentId) {
        return documentId.startsWith(parentId + "/");
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
            CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }
}
