package app.lily.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;
import android.view.View;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for NativeActivity's native loading, the device's part: onCreate loads no native code.
 * It sets a plain content view before Activity.onCreate, as the real one does.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity activity;

    @Implementation protected void onCreate(Bundle b) {
        activity.setContentView(new View(activity));
        reflector(ActivityReflector.class, activity).onCreate(b);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct void onCreate(Bundle b);
    }
}
