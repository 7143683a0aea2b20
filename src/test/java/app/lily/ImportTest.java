/*
 * Robolectric tests of LilyActivity's folder import. The picker is answered with a tree URI that
 * the FolderDocuments provider serves over a temporary folder, and ShadowLilyActivity records each
 * native callback in static lists that setUp clears. Each import runs in the same order:
 * pickFolder with the destination path, then the picker result sent back, then finish, which joins
 * the activity's lily- worker threads and runs what they posted. The checks cover which files are
 * copied or skipped, the progress reports, deleting the source once, and the failures from a
 * missing picker, a Lily folder too far down, too little space and cancellation.
 */
package app.lily;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.view.WindowManager;

import app.lily.stubs.FolderDocuments;
import app.lily.stubs.ShadowLilyActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * Must match both the authority that setUp registers FolderDocuments under and the one pick
     * builds tree URIs with.
     */
    private static final String AUTHORITY = "app.lily.test.documents";
    private static final int BIG = (5 << 20) + 123; // over 4 MiB: a report comes mid-copy
    /**
     * Sorted relative paths expected in dest after a good import. A Movie folder directly under
     * assets, names starting with ._ and .DS_Store are left out, while a Movie folder deeper down
     * is kept.
     */
    private static final List<String> COPIED =
            Arrays.asList("assets/big.bin", "assets/sub/Movie/m.txt", "data/song.txt");

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * picked is the folder the picker returns, lily is the folder the import must find inside it,
     * and dest is the destination given to pickFolder.
     */
    private File picked, lily, dest;
    private LilyActivity activity;

    @Before public void setUp() throws Exception {
        ShadowLilyActivity.reset();
        Robolectric.buildContentProvider(FolderDocuments.class).create(AUTHORITY);
        picked = tmp.newFolder("picked");
        lily = new File(picked, "outer/Lily"); // two levels below the picked folder
        byte[] big = new byte[BIG];
        // A fixed seed keeps the bytes the same on every run, and random content lets the byte
        // comparison catch misplaced or repeated chunks.
        new Random(1).nextBytes(big);
        write("assets/big.bin", big);
        write("assets/sub/Movie/m.txt", "kept".getBytes());
        write("assets/Movie/intro.mp4", "skipped".getBytes());
        write("assets/._big.bin", "skipped".getBytes());
        write("data/.DS_Store", "skipped".getBytes());
        write("data/song.txt", "song".getBytes());
        dest = new File(tmp.getRoot(), "dest");
        assertTrue(new File(dest, "data").mkdirs());
        // A file already in dest that the source lacks; the exact match against COPIED shows it is
        // gone after the import.
        Files.write(new File(dest, "data/stale.txt").toPath(), "stale".getBytes());
        activity = LilyActivityTest.launch();
    }

    private void write(String path, byte[] bytes) throws Exception {
        File f = new File(lily, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
    }

    /** Joins the activity's background threads, then runs what they posted to the UI thread. */
    private static void finish() throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("lily-")) t.join(30_000);
        // Idling only after the joins makes sure the callbacks the threads posted are queued
        // before the looper runs them.
        ShadowLooper.idleMainLooper();
    }

    /** Calls pickFolder as the native side does and answers the picker with `result`. */
    private void pick(int result, File folder) throws Exception {
        activity.pickFolder(dest.getPath());
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // A null folder sends a result with no intent, as a cancelled picker does. Otherwise the
        // document id is the folder's path, which FolderDocuments reads as a file path.
        shadowOf(activity).receiveResult(request, result, folder == null ? null
                : new Intent().setData(DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getPath())));
        finish();
    }

    private List<String> destFiles() throws Exception {
        try (Stream<Path> s = Files.walk(dest.toPath())) {
            return s.filter(Files::isRegularFile).map(p -> dest.toPath().relativize(p).toString())
                    .sorted().collect(Collectors.toList());
        }
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test public void importsTheLilyFolderThenDeletesItsSource() throws Exception {
        pick(Activity.RESULT_OK, picked);
        // One pick reported as made and one null error, which means the import succeeded.
        assertEquals(Collections.singletonList(true), ShadowLilyActivity.picked);
        assertEquals(Collections.singletonList(null), ShadowLilyActivity.done);
        assertEquals(COPIED, destFiles());
        for (String path : COPIED)
            assertArrayEquals(Files.readAllBytes(new File(lily, path).toPath()),
                    Files.readAllBytes(new File(dest, path).toPath()));
        // 5 MiB + 123 = 5,243,003 bytes, plus 4 and 4, gives 5,243,011, the copied and total
        // values of the last report.
        long total = BIG + "kept".length() + "song".length();
        List<long[]> progress = ShadowLilyActivity.progress;
        assertEquals(2, progress.size()); // one report past 4 MiB, then the final one
        assertArrayEquals(new long[] {total, total}, progress.get(1));
        // After the import ends, the keep-screen-on flag is clear.
        assertFalse(screenKeptOn());

        activity.deleteImportSource();
        finish();
        assertFalse(lily.exists());
        // Only the Lily folder goes; its parent stays.
        assertTrue(new File(picked, "outer").exists());
        assertTrue(lily.mkdirs());
        activity.deleteImportSource(); // a second call deletes nothing
        finish();
        assertTrue(lily.exists());
    }

    @Test public void keepsTheScreenOn() {
        activity.keepScreenOn(true);
        assertTrue(screenKeptOn());
        activity.keepScreenOn(false);
        assertFalse(screenKeptOn());
    }

    @Test public void failedImports() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.pickFolder(dest.getPath()); // no app can pick a folder
        assertEquals(Collections.singletonList(false), ShadowLilyActivity.picked);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        pick(Activity.RESULT_OK, tmp.getRoot()); // the Lily folder is three levels down
        // Two levels below the picked folder is found (first test) but three is not, so picking
        // the root fails.
        assertTrue(ShadowLilyActivity.done.get(0).startsWith("no assets and data folders"));

        // A new pick, here cancelled, forgets the earlier copy's source.
        pick(Activity.RESULT_OK, picked);
        pick(Activity.RESULT_CANCELED, null);
        activity.deleteImportSource();
        finish();
        assertTrue(lily.exists());
        // A cancelled picker adds false to picked but nothing to done, so the next two failures
        // are done entries 2 and 3.
        assertEquals(Arrays.asList(false, true, true, false), ShadowLilyActivity.picked);

        try (RandomAccessFile huge = new RandomAccessFile(new File(lily, "data/huge.bin"), "rw")) {
            // Setting the length makes a sparse file that uses no disk space, yet its reported
            // size alone equals the usable space, so the total needed exceeds it.
            huge.setLength(tmp.getRoot().getUsableSpace()); // sparse
        }
        pick(Activity.RESULT_OK, picked);
        assertTrue(ShadowLilyActivity.done.get(2).startsWith("not enough space"));
        // dest is empty, including the files that the successful import above left there.
        assertEquals(Collections.emptyList(), destFiles());
        assertTrue(new File(lily, "data/huge.bin").delete());

        ShadowLilyActivity.progress.clear();
        ShadowLilyActivity.cancel = true;
        pick(Activity.RESULT_OK, picked);
        assertEquals("cancelled", ShadowLilyActivity.done.get(3));
        // The one report past 4 MiB answers false, which stops the copy before the final report.
        assertEquals(1, ShadowLilyActivity.progress.size());
        activity.deleteImportSource();
        finish();
        // A cancelled import does not make its source deletable.
        assertTrue(lily.exists());
    }
}
