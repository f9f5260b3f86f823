/*
 * Drives a started home screen under Robolectric. A tap on a server row asks for VPN consent,
 * starts OpenVPNService with that row's downloaded file and credentials, and swaps the list for
 * the connected panel. Disconnect or a second tap on the row undoes this. Each test starts from
 * Host.reset and Host.startHome and ends with Host.destroy. Work inside a block holding
 * Host.backend runs before the backend answers the PIN re-check that ends the session.
 */
package com.app.ukl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.lifecycle.ViewModelProviders;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.app.ukelui.home.HomeActivity;
import com.app.ukelui.home.HomeViewModel;
import com.app.ukelui.login.LoginActivity;
import de.blinkt.openvpn.core.OpenVPNService;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** Connect and disconnect, begun behind the PIN check. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fresh home screen for each test, set in setUp.
     */
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        home = Host.startHome();
    }

    @After
    public void tearDown() {
        Host.destroy();
    }

    /**
     * Runs every task waiting on the paused main looper, so posted LiveData values and broadcasts
     * reach the views before the asserts.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    /**
     * Checks three signs of one state together: a status of CONNECTED or IDLE, the list gone or
     * visible, and the connected panel visible or gone.
     */
    private void assertConnected(boolean connected) {
        assertEquals(connected ? "CONNECTED" : "IDLE", OpenVPNService.getStatus());
        assertEquals(connected ? View.GONE : View.VISIBLE, Host.list(home).getVisibility());
        assertEquals(connected ? View.VISIBLE : View.GONE,
                home.findViewById(R.id.connectedStateContainer).getVisibility());
    }

    @Test
    public void tapAsksConsentAndStartsTheServersTunnelAndDisconnectStopsIt() throws Exception {
        // The backend answers the PIN re-check that the tap sends only once this block is left.
        synchronized (Host.backend) {
            // Row 0 is Canada, as the file and country checks below confirm.
            Host.list(home).getChildAt(0).performClick();
            idle();
            // Consent comes as an activity started for a result. Answering RESULT_OK lets the
            // tunnel start.
            Intent consent = shadowOf(home).getNextStartedActivityForResult().intent;
            shadowOf(home).receiveResult(consent, Activity.RESULT_OK, null);
            idle();
            File canada = new File(new File(app.getCacheDir(), "resources"), "Canada.ovpn");
            // The config handed to the service must match the downloaded file's bytes exactly.
            assertEquals(new String(Files.readAllBytes(canada.toPath())), OpenVPNService.config);
            // Country, user name and password come from that server's file-list entry, joined by
            // spaces so one assert covers all three.
            assertEquals("Canada demo-ca ca-secret", OpenVPNService.country + " "
                    + OpenVPNService.userName + " " + OpenVPNService.password);
            assertConnected(true);
            assertEquals("Connected", text(R.id.connectionState));
            // The connected server is also saved, and getConnectedServer reads it back from
            // preferences.
            assertEquals("Canada", ViewModelProviders.of(home).get(HomeViewModel.class)
                    .getConnectedServer(app).getCountry());

            // The broadcast carries only duration and bytes in, so the upload field keeps '--'.
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connectionState")
                    .putExtra("duration", "00:00:05").putExtra("byteIn", "12 kB"));
            idle();
            assertEquals("00:00:05 12 kB --", text(R.id.sessionTimeTextView) + " "
                    + text(R.id.downloadSpeedTextView) + " " + text(R.id.uploadSpeedTextView));

            home.findViewById(R.id.disconnectButton).performClick();
            idle();
            assertConnected(false);
        }
        // The refused re-check sends the user to login.
        Host.idleUntil(home::isFinishing);
        // The next screen started is LoginActivity.
        assertEquals(LoginActivity.class.getName(), Host.next(home).getComponent().getClassName());
    }

    @Test
    public void secondTapOnTheConnectedRowStopsTheTunnel() {
        // A null prepare result means VpnService needs no consent, so the tap starts the tunnel at
        // once.
        ShadowVpnService.setPrepareResult(null);
        synchronized (Host.backend) {
            View row = Host.list(home).getChildAt(1);
            row.performClick();
            idle();
            assertConnected(true);
            // A second tap on the same connected row stops the tunnel rather than starting
            // another.
            row.performClick();
            idle();
            assertConnected(false);
        }
    }

    @Test
    public void aLeftScreenTakesNoMoreStateBroadcasts() {
        // The view is taken before the screen goes, so its text can still be read afterwards.
        TextView time = home.findViewById(R.id.sessionTimeTextView);
        Host.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("connectionState")
                .putExtra("duration", "00:00:05"));
        idle();
        // '--' means the broadcast sent after Host.destroy reached no screen.
        assertEquals("--", time.getText().toString());
    }

    @Test
    public void tapWithoutNetworkSaysSoAndStartsNothing() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the device counts as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        synchronized (Host.backend) {
            Host.list(home).getChildAt(0).performClick();
            idle();
            assertEquals("You have no internet connection !!", ShadowToast.getTextOfLatestToast());
            // No consent request was started, and the service never reached CONNECTED.
            assertNull(shadowOf(home).getNextStartedActivityForResult());
            assertNotEquals("CONNECTED", OpenVPNService.getStatus());
        }
    }
}
