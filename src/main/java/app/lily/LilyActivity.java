/*
 * Runs the app's native code full screen and supplies Android services to it: a folder import
 * through the document picker and a dialog asking for a pack address. A request to pickFolder
 * stores the destination and opens the picker. onActivityResult reports whether a folder was
 * picked, then copies it on a worker thread and reports the outcome through nativeImportDone.
 * importDest and importSource are shared between the UI thread and that worker thread.
 * deleteImportSource acts only after a successful copy has set importSource, and askUrl answers
 * through nativeUrl.
 */
package app.lily;

import android.app.AlertDialog;
import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class LilyActivity extends NativeActivity {
    static { System.loadLibrary("wacca_app"); }

    /**
     * The request code lets onActivityResult ignore results that belong to other requests.
     */
    private static final int PICK_FOLDER = 4242;
    /**
     * 256 MiB (268,435,456 bytes) is added to the copy's total size before it is compared with the
     * usable space.
     */
    private static final long SPARE = 256L << 20; // left free after the copy
    /**
     * Progress is sent at most once per 4 MiB copied, which is every fourth full read of the 1 MiB
     * buffer.
     */
    private static final long REPORT_EVERY = 4L << 20;

    /**
     * Written on the UI thread by pickFolder and read by the copy thread.
     */
    private String importDest; // destination of the running copy
    /**
     * Stays null until a copy succeeds, and deleteImportSource clears it when it uses it.
     */
    private Uri importSource; // the tree the copied folder sits in

    /**
     * A file to copy: its document id, its path under the destination such as "data/x", and the
     * size the provider reported.
     */
    private static final class Item {
        final String id;
        final String path;
        final long size;
        Item(String id, String path, long size) { this.id = id; this.path = path; this.size = size; }
    }

    /**
     * One row of a directory listing. The size is 0 when the provider reports none.
     */
    private static final class Child {
        final String id;
        final String name;
        final boolean dir;
        final long size;
        Child(String id, String name, boolean dir, long size) {
            this.id = id; this.name = name; this.dir = dir; this.size = size;
        }
    }

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Full screen: draw into the cutout and keep system bars hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        hideSystemBars();
    }

    /**
     * Hides the bars again whenever focus returns, because they can reappear while the window is
     * unfocused.
     */
    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) hideSystemBars();
    }

    // Back is ignored.
    @Override public void onBackPressed() {}

    private void hideSystemBars() {
        // On API 30 and above the insets controller hides the bars, and a swipe shows them only
        // briefly. Older versions use the immersive-sticky visibility flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController c = getWindow().getInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.systemBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    // Ask the user to pick the Lily folder to copy into dest.
    public void pickFolder(String dest) {
        // The state change and the picker launch are posted to the UI thread, so this method can
        // be called from any thread. Clearing importSource stops a later delete from acting on an
        // earlier import's folder.
        runOnUiThread(() -> {
            importDest = dest;
            importSource = null;
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                     | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            try {
                startActivityForResult(i, PICK_FOLDER);
            } catch (ActivityNotFoundException e) {
                Log.w("lily", "no folder picker: " + e);
                // When no picker exists, onActivityResult never runs, so the failure is reported
                // here instead.
                nativeImportPicked(false);
            }
        });
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != PICK_FOLDER) return;
        // root is null when the user cancels or the result has no data. The picked status is
        // reported before any copying starts.
        Uri root = (result == RESULT_OK && data != null) ? data.getData() : null;
        nativeImportPicked(root != null);
        if (root == null) return;
        // Provider queries and file I/O block, so the copy runs off the UI thread.
        new Thread(() -> {
            keepScreenOn(true); // don't let the screen lock during the copy
            String error = copyLilyFolder(root);
            keepScreenOn(false);
            nativeImportDone(error);
        }, "lily-import").start();
    }

    // Deletes the copied folder from the picked tree, in the background.
    public void deleteImportSource() {
        // Reading and clearing the field first means a second call finds null and does nothing.
        Uri src = importSource;
        importSource = null;
        if (src == null) return;
        new Thread(() -> {
            try {
                DocumentsContract.deleteDocument(getContentResolver(), src);
            } catch (Exception e) {
                Log.w("lily", "could not delete the copied folder: " + e);
            }
        }, "lily-import-delete").start();
    }

    // ---- file copying ----

    private List<Child> children(ContentResolver cr, Uri tree, String dirId) {
        List<Child> out = new ArrayList<>();
        Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(tree, dirId);
        // The columns are read by position, 0 to 3, in the order of this projection.
        try (Cursor c = cr.query(uri, new String[] {
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE,
        }, null, null, null)) {
            // A null cursor yields an empty list.
            while (c != null && c.moveToNext()) {
                out.add(new Child(
                        c.getString(0), c.getString(1),
                        DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2)),
                        c.isNull(3) ? 0 : c.getLong(3)));
            }
        }
        return out;
    }

    // Find the Lily folder: the first folder within `depth` levels that
    // holds both assets and data, whether that is the picked folder itself
    // or nested some levels down.
    private String findLily(ContentResolver cr, Uri tree, String dirId, int depth) {
        List<Child> kids = children(cr, tree, dirId);
        boolean hasAssets = false, hasData = false;
        for (Child c : kids) {
            if (c.dir && c.name.equals("assets")) hasAssets = true;
            if (c.dir && c.name.equals("data")) hasData = true;
        }
        if (hasAssets && hasData) return dirId;
        if (depth <= 0) return null;
        for (Child c : kids) {
            if (!c.dir) continue;
            String found = findLily(cr, tree, c.id, depth - 1);
            if (found != null) return found;
        }
        return null;
    }

    // Lists the files to copy, skipping assets/Movie and macOS metadata files.
    private void collect(ContentResolver cr, Uri tree, String dirId, String prefix, List<Item> out) {
        for (Child c : children(cr, tree, dirId)) {
            String path = prefix + "/" + c.name;
            if (path.equals("assets/Movie") || c.name.startsWith("._")
                    || c.name.equals(".DS_Store")) continue;
            if (c.dir) collect(cr, tree, c.id, path, out);
            else out.add(new Item(c.id, path, c.size));
        }
    }

    /**
     * listFiles returns null for plain files and missing paths, so the recursion stops there.
     * Results of delete are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }

    // Copy the assets and data folders of the picked Lily folder into importDest.
    // Returns null on success, else an error message.
    private String copyLilyFolder(Uri tree) {
        try {
            ContentResolver cr = getContentResolver();
            String lily = findLily(cr, tree, DocumentsContract.getTreeDocumentId(tree), 2);
            if (lily == null) return "no assets and data folders in the folder you picked: "
                    + "pick the Lily folder made by Lily's setup on a computer "
                    + "(it has assets and data inside)";
            List<Item> files = new ArrayList<>();
            // Only the assets and data children are walked, each with its own name as the prefix,
            // so every path starts with "assets/" or "data/".
            for (Child c : children(cr, tree, lily))
                if (c.dir && (c.name.equals("assets") || c.name.equals("data")))
                    collect(cr, tree, c.id, c.name, files);
            // Sizes the provider did not report count as 0 here.
            long total = 0;
            for (Item it : files) total += it.size;

            File dest = new File(importDest);
            // The old contents are removed before the space check, so the space they used counts
            // as free.
            deleteTree(dest); // start from a clean folder: no leftovers
            // mkdirs returns false when the folder already exists, so isDirectory tells that case
            // apart from a real failure.
            if (!dest.mkdirs() && !dest.isDirectory())
                return "could not create " + dest;
            long free = dest.getUsableSpace();
            // For example, with a total of 2.0e9 bytes the copy needs 2.0e9 + 268,435,456 bytes.
            // The message shows this as "2.3 GB" in decimal units.
            if (total + SPARE > free)
                return String.format("not enough space: copying needs %.1f GB, %.1f GB is free",
                        (total + SPARE) / 1e9, free / 1e9);

            byte[] buf = new byte[1 << 20];
            long done = 0, reported = 0;
            for (Item it : files) {
                File f = new File(dest, it.path);
                File parent = f.getParentFile();
                // A failure to create the parent folder surfaces as an exception from
                // FileOutputStream, which the outer catch turns into a message.
                if (parent != null) parent.mkdirs();
                try (InputStream in = cr.openInputStream(
                            DocumentsContract.buildDocumentUriUsingTree(tree, it.id));
                     OutputStream out = new FileOutputStream(f)) {
                    // Returning inside the try-with-resources block still closes both streams.
                    if (in == null) return "could not read " + it.path;
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        // reported holds the byte count at the last report, so the reports stay
                        // REPORT_EVERY apart.
                        if (done - reported >= REPORT_EVERY) {
                            reported = done;
                            // When the native side returns false, the copy stops and the files
                            // already copied stay in dest.
                            if (!nativeImportProgress(done, total)) return "cancelled";
                        }
                    }
                }
            }
            // A final report is sent even when the last chunk was under 4 MiB or the reported
            // sizes were off.
            nativeImportProgress(total, total);
            // Set only on success, so deleteImportSource can remove the Lily folder that was just
            // copied.
            importSource = DocumentsContract.buildDocumentUriUsingTree(tree, lily);
            return null;
        } catch (Exception e) {
            Log.w("lily", "copying the folder failed", e);
            return "copying failed: " + e.getMessage();
        }
    }

    public void keepScreenOn(boolean on) {
        // Window flags are changed on the UI thread because the copy thread calls this method.
        runOnUiThread(() -> {
            if (on) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        });
    }

    // Ask for the address of a Lily pack to download.
    public void askUrl(String initial) {
        // Download passes the typed text. Cancel, and dismissing the dialog by back or by tapping
        // outside it, pass null.
        runOnUiThread(() -> {
            EditText edit = new EditText(this);
            edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
            edit.setSingleLine(true);
            edit.setHint("http://192.168.1.20:8000/lily-pack.tar");
            edit.setText(initial);
            new AlertDialog.Builder(this)
                    .setTitle("Lily pack address")
                    .setMessage("The web address of a Lily pack (lily-pack.tar), for example one shared "
                            + "from your computer with tools/serve-pack.sh.")
                    .setView(edit)
                    .setPositiveButton("Download", (d, w) -> nativeUrl(edit.getText().toString()))
                    .setNegativeButton("Cancel", (d, w) -> nativeUrl(null))
                    .setOnCancelListener(d -> nativeUrl(null))
                    .show();
        });
    }

    // ---- native callbacks ----
    private static native boolean nativeImportProgress(long done, long total); // false = cancel
    /**
     * Tells the native side whether a folder was picked, before any copy begins.
     */
    private static native void nativeImportPicked(boolean ok);
    private static native void nativeImportDone(String error); // null on success
    private static native void nativeUrl(String url); // null if cancelled
}
