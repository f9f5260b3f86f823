package com.app.ukl;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import com.app.ukelui.home.HomeActivity;
import com.app.ukelui.login.LoginActivity;
import com.app.ukelui.splash.SplashActivity;
import com.app.ukelutil.SharedPrefUtil;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowToast;

/** The splash start and the PIN login. */
@RunWith(RobolectricTestRunner.class)
public class SplashLoginTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.destroy();
    }

    /**
     * Built from the launcher intent, so the splash sees the same intent a real launch gives it.
     */
    private SplashActivity startSplash() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Host.start(Robolectric.buildActivity(SplashActivity.class, launch));
    }

    /**
     * Fails unless the splash's last request was for READ_PHONE_STATE alone, then replies with the
     * one result given.
     */
    private static void answer(SplashActivity splash, int result) {
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(new String[] {READ_PHONE_STATE}, request.requestedPermissions);
        splash.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {result});
    }

    @Test
    public void grantedOpensLoginAfterHalfASecond() {
        SplashActivity splash = startSplash();
        // The shadow grant comes before the reply, so any later permission check by the app agrees
        // with the result it is handed.
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        answer(splash, PERMISSION_GRANTED);
        // 450 ms pass with nothing started, then 50 more bring the total to 500 ms and Login
        // opens, so the delay must be over 450 and at most 500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertNull(Host.next(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertEquals(LoginActivity.class.getName(), Host.next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void grantedAndLoggedInOpensHomeAtOnce() {
        SharedPrefUtil.INSTANCE.putLogin(app, "1234", Host.EXPIRY_DATE);
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // With a stored login and the permission already granted, Home is started during setup
        // itself, with no idling of the looper.
        SplashActivity splash = startSplash();
        assertEquals(HomeActivity.class.getName(), Host.next(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void deniedShowsErrorAndFinishes() {
        SplashActivity splash = startSplash();
        answer(splash, PERMISSION_DENIED);
        // No grant here; the toast is checked before anything else, and the splash finishes
        // without starting any activity.
        assertEquals(app.getString(R.string.error_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
        assertNull(Host.next(splash));
    }

    @Test
    public void emptyPinIsRefusedOnScreen() {
        LoginActivity login = Host.start(Robolectric.buildActivity(LoginActivity.class));
        // With the field left empty the error is set on the field straight away, so no idling is
        // needed before reading it.
        login.findViewById(R.id.loginButton).performClick();
        EditText pin = login.findViewById(R.id.pinEditText);
        assertEquals(app.getString(R.string.error_empty_pin), pin.getError().toString());
    }

    @Test
    public void pinIsCheckedAndTheRefusalKeepsTheUserOnLogin() {
        LoginActivity login = Host.start(Robolectric.buildActivity(LoginActivity.class));
        ((EditText) login.findViewById(R.id.pinEditText)).setText("1234");
        login.findViewById(R.id.loginButton).performClick();
        String expired = app.getString(R.string.error_pin_expired);
        // The backend's pin route always answers {"expired":true}, so the wait ends once the app
        // shows the expired-PIN toast, or fails after ten seconds.
        Host.idleUntil(() -> expired.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(Host.next(login));
        assertFalse(login.isFinishing());
        // The refused PIN must leave the stored login status false.
        assertFalse(SharedPrefUtil.INSTANCE.getLoggedInStatus(app));
    }
}
