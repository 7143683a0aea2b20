package app.lily.stubs;

import app.lily.LilyActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for libwacca_app, the native app: its four JNI callbacks record what they are given.
 * The progress callback answers true unless the native side asked to cancel.
 */
@Implements(LilyActivity.class)
public class ShadowLilyActivity extends ShadowNativeActivity {
    public static final List<Boolean> picked = new CopyOnWriteArrayList<>();
    public static final List<long[]> progress = new CopyOnWriteArrayList<>();
    public static final List<String> done = new CopyOnWriteArrayList<>();
    public static final List<String> urls = new CopyOnWriteArrayList<>();
    public static volatile boolean cancel; // the native side asks to cancel the copy

    public static void reset() {
        picked.clear(); progress.clear(); done.clear(); urls.clear(); cancel = false;
    }

    @Implementation protected static void nativeImportPicked(boolean ok) { picked.add(ok); }

    @Implementation protected static boolean nativeImportProgress(long copied, long total) {
        progress.add(new long[] {copied, total});
        return !cancel;
    }

    @Implementation protected static void nativeImportDone(String error) { done.add(error); }

    @Implementation protected static void nativeUrl(String url) { urls.add(url); }
}
