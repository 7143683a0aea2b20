package app.lily.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the device's document storage behind the folder picker: documents are the files
 * and folders on disk, each one's id its path. It serves listing a folder's children, opening a
 * file for reading and deleting a document.
 */
public class FolderDocuments extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                                  String sort) {
        MatrixCursor c = new MatrixCursor(projection);
        File[] kids = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        if (kids != null) for (File f : kids) {
            c.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath())
                    .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                    .add(Document.COLUMN_MIME_TYPE,
                            f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, f.length());
        }
        return c;
    }

    /**
     * The mode is ignored here and every file opens read-only, where a real document provider
     * would honour a write mode.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Only deleteDocument is served here; other document calls, such as creating or renaming,
        // do nothing and return null.
        if ("android:deleteDocument".equals(method)) {
            Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI, Uri.class);
            deleteTree(new File(DocumentsContract.getDocumentId(uri)));
        }
        return null;
    }

    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String selection, String[] args) { return 0; }
}
