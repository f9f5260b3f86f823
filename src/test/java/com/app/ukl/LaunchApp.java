package com.app.ukl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.Backend;
import java.io.File;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

/**
 * The start: the backend stand-in, then the app under Robolectric from the manifest's launcher
 * activity. It plays the host's part only: it grants a permission when asked, runs the main
 * looper, follows each activity started and prints the screen it lands on. Not a surefire test
 * (its name).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each pass is one screen; the loop ends when Host.next finds no started intent with a
        // component, so activity then holds the screen the app settled on.
        while (intent != null) {
            // The class comes from the intent's component name, so every followed intent must name
            // its component; setup() takes the activity through create, start and resume.
            activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(app).grantPermissions(request.requestedPermissions);
                // A fresh int array holds only zeros, and zero is PERMISSION_GRANTED, so every
                // permission asked for is reported granted, in line with the shadow grant just
                // before.
                activity.onRequestPermissionsResult(request.requestCode,
                        request.requestedPermissions, new int[request.requestedPermissions.length]);
            }
            // This is looper time, not wall time, so any delayed post due within two seconds, such
            // as a splash delay, runs now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            intent = Host.next(activity);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            // An empty field prints its hint in brackets instead, so a blank input still shows up
            // in the dump.
            System.out.println("  " + (text.length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Backend backend = new Backend(new File("stubs/backend/servers"), 0);
        // Set before the test runs, as Host.reset does, so code reading ukl.backend during start()
        // reaches this server.
        System.setProperty("ukl.backend", backend.getUrl());
        System.out.println("Backend stand-in at " + backend.getUrl());
        Result result = JUnitCore.runClasses(LaunchApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The backend's server is never stopped here, so System.exit also ends its thread while
        // passing 0 or 1 out as the exit code.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
