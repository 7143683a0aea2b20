/*
 * Robolectric tests of LilyActivity's window setup and its address dialog. The activity is started
 * through the launcher intent, as a device would start it, and ShadowLilyActivity records what the
 * dialog passes to the native side.
 */
package app.lily;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.InsetsController;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.EditText;

import app.lily.stubs.Launcher;
import app.lily.stubs.ShadowLilyActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LilyActivityTest {
    /** Starts LilyActivity from the manifest's launcher intent, as the device launcher does. */
    static LilyActivity launch() throws ClassNotFoundException {
        Activity a = Launcher.launch();
        // Checks that the manifest's launcher entry is LilyActivity itself.
        assertEquals(LilyActivity.class, a.getClass());
        return (LilyActivity) a;
    }

    /**
     * The shadow's lists are static, so records from earlier tests would otherwise remain.
     */
    @Before public void reset() { ShadowLilyActivity.reset(); }

    @Test public void startsFullScreen() throws Exception {
        LilyActivity a = launch();
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                a.getWindow().getAttributes().layoutInDisplayCutoutMode);
        InsetsController c = (InsetsController) a.getWindow().getInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, c.getSystemBarsBehavior());
        // No system bar type is requested visible, so the bars start hidden.
        assertEquals(0, c.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        // Showing the bars, as a swipe would, and then regaining focus must hide them again.
        c.show(WindowInsets.Type.systemBars());
        a.onWindowFocusChanged(true);
        assertEquals(0, c.getRequestedVisibleTypes() & WindowInsets.Type.systemBars());

        // Back must not close the app.
        a.onBackPressed();
        assertFalse(a.isFinishing());
    }

    @Test public void asksForPackAddress() throws Exception {
        LilyActivity a = launch();
        // The argument fills the address field.
        a.askUrl("http://localhost/lily-pack.tar");
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Lily pack address", shadowOf(d).getTitle().toString());
        EditText edit = (EditText) shadowOf(d).getView();
        assertEquals("http://localhost/lily-pack.tar", edit.getText().toString());
        edit.setText("http://localhost:8000/other.tar");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Both Cancel and dismissing with back report null to the native side.
        a.askUrl("");
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        a.askUrl("");
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        // Runs anything the dialogs posted to the UI thread before the recorded addresses are
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("http://localhost:8000/other.tar", null, null), ShadowLilyActivity.urls);
    }
}
