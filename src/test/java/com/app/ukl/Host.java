package com.app.ukl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.app.ukelui.home.HomeActivity;
import com.app.ukelutil.SharedPrefUtil;
import de.blinkt.openvpn.core.OpenVPNService;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The host's part in tests: the backend stand-in, the main looper and the activities started. */
final class Host {
    /**
     * The expiry stored with the PIN "1234" as a passing login, here and in SplashLoginTest.
     */
    static final String EXPIRY_DATE = "2027-06-30";
    static Backend backend;
    static File servers;
    private static final List<ActivityController<?>> started = new ArrayList<>();

    /** The sample servers afresh in the backend's folder, and no tunnel. */
    static void reset() throws IOException {
        // The backend starts once and is kept for every later test. Port 0 takes a free loopback
        // port, and its URL goes into "ukl.backend".
        if (backend == null) {
            servers = Files.createTempDirectory("servers").toFile();
            backend = new Backend(servers, 0);
            System.setProperty("ukl.backend", backend.getUrl());
        }
        // Emptied first: Files.copy without REPLACE_EXISTING throws when a name is still there,
        // and files a test changed must not reach the next one.
        for (File file : servers.listFiles()) {
            file.delete();
        }
        // The path is relative, so tests must run with the project folder as the working
        // directory.
        for (File file : new File("stubs/backend/servers").listFiles()) {
            Files.copy(file.toPath(), new File(servers, file.getName()).toPath());
        }
        // The tunnel status is static, so one left CONNECTED would carry into the next test.
        OpenVPNService.setDefaultStatus();
    }

    /** Destroys the activities a test started, so none of them outlives it. */
    static void destroy() {
        for (ActivityController<?> controller : started) {
            // Lifecycle order for each activity. The list is cleared so the next test starts
            // empty.
            controller.pause().stop().destroy();
        }
        started.clear();
    }

    static <T extends Activity> T start(ActivityController<T> controller) {
        // Recorded before setup(), so destroy() also reaches an activity whose setup throws.
        started.add(controller);
        return controller.setup().get();
    }

    /** HomeActivity as the app starts it after a passing login, once its server list is shown. */
    static HomeActivity startHome() {
        SharedPrefUtil.INSTANCE.putLogin(RuntimeEnvironment.getApplication(), "1234", EXPIRY_DATE);
        HomeActivity home = startHomeAgain();
        // Waits for the server list from the backend, within idleUntil's 10 s.
        idleUntil(() -> list(home).getChildCount() > 0);
        return home;
    }

    /** HomeActivity started as the app starts it, with whatever login and files are stored. */
    static HomeActivity startHomeAgain() {
        return start(Robolectric.buildActivity(HomeActivity.class,
                HomeActivity.newIntent(RuntimeEnvironment.getApplication(), false)));
    }

    /** The next activity of the app's that activity started, past the system's permission request. */
    static Intent next(Activity activity) {
        Intent intent;
        // Each call takes intents off the queue, so a second call moves past this one. Intents
        // with no component are skipped, and null means none is left.
        do {
            intent = shadowOf(activity).getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    static RecyclerView list(Activity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Runs the main looper for millis of real time, for answers that change nothing. */
    static void idleFor(long millis) {
        // This is real time, not looper time: answers over HTTP arrive on other threads.
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Each round advances the looper clock by 20 ms before checking, then sleeps 20 ms so
            // background work can post. After 10 s of real time it fails.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
