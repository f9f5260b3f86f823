/*
 * Each test starts from Host.reset and ends with Host.destroy. A test reaches the screen through
 * Host.startHome, or through Host.startHomeAgain to launch again over the state an earlier launch
 * left. Downloaded files are checked in cacheDir/resources, the directory FileUtil writes to. The
 * stored version, file list, URL and login are read straight from SharedPrefUtil. failingBackend
 * starts a local HTTP server that counts requests, so the retry and failure paths can be checked.
 */
package com.app.ukl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import com.app.ukelcore.BaseRecyclerViewAdapter;
import com.app.ukelui.home.HomeActivity;
import com.app.ukelui.home.HomeViewModel;
import com.app.ukelui.login.LoginActivity;
import com.app.ukelui.urlpickerdialog.UrlPickerDialog;
import com.app.ukelutil.SharedPrefUtil;
import com.app.ukl.model.Server;
import com.sun.net.httpserver.HttpServer;
import de.blinkt.openvpn.OpenVpnApi;
import de.blinkt.openvpn.core.OpenVPNService;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Server files and list, expiry date, refresh, URL picker and logout on HomeActivity, begun behind
 * the PIN check.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same directory FileUtil.resourcesDir gives; tests count, create and delete files in it.
     */
    private final File resources = new File(app.getCacheDir(), "resources");

    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        Host.destroy();
    }

    /**
     * Returns the drawable resource id that an ImageView in a row was created from, read through
     * Robolectric's drawable shadow.
     */
    private static int drawableOf(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstStartDownloadsEveryFileAndListsOneRowAServer() {
        HomeActivity home = Host.startHome();
        // Three files give three rows, because getServerList keeps only entries whose file exists
        // on disk.
        assertEquals(3, resources.list().length);
        assertNotNull(SharedPrefUtil.INSTANCE.getVersion(app));
        RecyclerView list = Host.list(home);
        assertEquals(3, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("Canada", ((TextView) row.findViewById(R.id.serverNameTextView)).getText().toString());
        assertEquals(R.drawable.button_connected, drawableOf(row, R.id.connectButton));
        assertEquals(R.drawable.ic_web, drawableOf(row, R.id.flagImage));
        // The expiry date shown is the one the PIN check stored.
        assertEquals(Host.EXPIRY_DATE, ((TextView) home.findViewById(R.id.expiryDateTextView)).getText().toString());
    }

    @Test
    public void laterStartsDownloadAgainOnlyForANewVersion() throws Exception {
        Host.startHome();
        // The download never writes this file, so it survives only while the directory is left
        // alone.
        File marker = new File(resources, "marker");
        assertTrue(marker.createNewFile());
        // The backend is unchanged, so this start must not download again.
        Host.startHomeAgain();
        // Waits long enough for a download to clear the marker, had one started.
        Host.idleFor(1000);
        assertTrue(marker.exists());

        // A new file in Host.servers gives the backend a new list to report, so the next start
        // downloads again.
        Files.write(new File(Host.servers, "France.ovpn").toPath(), "# country: France\n".getBytes());
        HomeActivity home = Host.startHomeAgain();
        // The marker going shows old files were cleared, and the fourth row shows France was
        // added.
        Host.idleUntil(() -> !marker.exists() && Host.list(home).getChildCount() == 4);
        assertTrue(new File(resources, "France.ovpn").exists());
    }

    /** A backend on loopback that answers its file list with filesAnswer (404 if null) and 404 to all else. */
    private static String failingBackend(String filesAnswer, AtomicInteger calls) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Every request is counted, so retries show up in the total.
            calls.incrementAndGet();
            // Only a path ending in /files gets a body, and only when filesAnswer is set. Any
            // other path, such as a file download, gets 404.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/files") && filesAnswer != null
                    ? filesAnswer.getBytes() : null;
            // A length of -1 tells HttpExchange that no body follows; a 200 sends exactly the
            // body's length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            exchange.getResponseBody().write(body == null ? new byte[0] : body);
            exchange.close();
        });
        server.start();
        // The trailing slash is needed because Retrofit rejects a base URL without one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
    }

    private void startHomeAgainst(String url) {
        SharedPrefUtil.INSTANCE.putSelectedUrl(app, url);
        // A stored login lets the start go straight to the file-list calls against that backend.
        SharedPrefUtil.INSTANCE.putLogin(app, "1234", Host.EXPIRY_DATE);
        Host.startHomeAgain();
    }

    /** A loader whose true and false came in one pass of the looper is never shown. */
    private static void assertNoLoaderShown() {
        // getLatestDialog gives the last dialog built, so this also passes when no loader was ever
        // made.
        Dialog loader = ShadowDialog.getLatestDialog();
        assertTrue(loader == null || !loader.isShowing());
    }

    @Test
    public void failedCallsAreTriedOnceMoreAndAFailedDownloadKeepsNeitherLoaderNorVersion() throws Exception {
        AtomicInteger calls = new AtomicInteger();
        // A 404 for the list makes the call fail. It is made once, retried once at counter 2, and
        // then the download error toast appears.
        startHomeAgainst(failingBackend(null, calls));
        Host.idleUntil(() -> app.getString(R.string.error_file_downloading).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, calls.get());
        assertNoLoaderShown();
        Host.destroy();

        calls.set(0);
        assertTrue(resources.mkdirs());
        // A body that is not JSON fails in the Gson converter, which Retrofit reports as a
        // failure. This again gives one call plus one retry.
        startHomeAgainst(failingBackend("not a file list", calls));
        Host.idleFor(1000);
        assertEquals(2, calls.get());
        Host.destroy();

        // Toasts are reset and the directory removed, so the toast awaited next can only come from
        // this run.
        ShadowToast.reset();
        resources.delete();
        // This list parses and names one file, but the file's download gets 404. The check is that
        // no loader stays up and no version is stored.
        startHomeAgainst(failingBackend("{\"version\":\"2\",\"files\":[{\"name\":\"Gone.ovpn\",\"downloadUrl\":\"gone\"}]}", calls));
        Host.idleUntil(() -> app.getString(R.string.error_file_downloading).equals(ShadowToast.getTextOfLatestToast()));
        assertNoLoaderShown();
        assertNull(SharedPrefUtil.INSTANCE.getVersion(app));
    }

    @Test
    public void savedServerIsMarkedWhileConnectedAndRefreshClearsItAndDownloadsAgain() throws Exception {
        HomeActivity first = Host.startHome();
        HomeViewModel firstModel = ViewModelProviders.of(first).get(HomeViewModel.class);
        // Row 1 is saved as the last selected server, and a tunnel reported as Germany is started
        // before the screen is launched again.
        firstModel.saveLastSelectedServerToSharedPref(app, firstModel.getServerList(app).get(1));
        OpenVpnApi.startVpn(app, "", "Germany", "", "");
        HomeActivity home = Host.startHomeAgain();
        HomeViewModel viewModel = ViewModelProviders.of(home).get(HomeViewModel.class);
        BaseRecyclerViewAdapter<?> adapter = (BaseRecyclerViewAdapter<?>) Host.list(home).getAdapter();
        // On the new start, the saved server plus a running tunnel marks row 1 as connected and
        // records its position.
        assertTrue(((Server) adapter.getItem(1)).isConnected());
        assertEquals(1, viewModel.getPrevConnectedPosition());

        File japan = new File(resources, "Japan.ovpn");
        // Removing Japan's file lets its return show that refresh downloaded every file again.
        assertTrue(japan.delete());
        home.findViewById(R.id.refreshButton).performClick();
        Host.idleUntil(japan::exists);
        assertNotEquals("CONNECTED", OpenVPNService.getStatus());
        // After refresh the tunnel is stopped and the position is -1, meaning no row is marked.
        assertEquals(-1, viewModel.getPrevConnectedPosition());
        assertFalse(((Server) adapter.getItem(1)).isConnected());
    }

    @Test
    public void withoutSavedExpiryDateTheRefusedCheckOpensLoginAndStopsTheTunnel() throws Exception {
        // A login with no saved expiry date. The check sent at start is refused, so the screen
        // must open login and stop the tunnel.
        SharedPrefUtil.INSTANCE.putLogin(app, "1234", null);
        OpenVpnApi.startVpn(app, "", "Canada", "", "");
        HomeActivity home = Host.startHomeAgain();
        Host.idleUntil(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), Host.next(home).getComponent().getClassName());
        assertNotEquals("CONNECTED", OpenVPNService.getStatus());
    }

    @Test
    public void pickedUrlIsStoredAndTheFilesComeAgainFromIt() {
        HomeActivity home = Host.startHome();
        RecyclerView urls = openUrlPicker(home);
        // Green marks the URL in use, here row 0, the default, before any pick.
        assertEquals(app.getColor(R.color.green), ((ColorDrawable) urls.getChildAt(0).getBackground()).getColor());
        // Row 1 is the second API_URLS entry in insertion order, the Backup server.
        urls.getChildAt(1).performClick();
        assertEquals(app.getString(R.string.url_selection_successful), ShadowToast.getTextOfLatestToast());
        String backup = new ArrayList<>(BuildConfig.API_URLS.values()).get(1);
        assertEquals(backup, SharedPrefUtil.INSTANCE.getSelectedUrl(app));
        // The download URLs in the new list start with the backup URL, which shows the list was
        // fetched from it. By then the picker has closed.
        Host.idleUntil(() -> SharedPrefUtil.INSTANCE.getFilesResponse(app).getFiles().get(0)
                .getDownloadUrl().startsWith(backup));
        assertNull(home.getSupportFragmentManager().findFragmentByTag(UrlPickerDialog.Companion.getTAG()));
        urls = openUrlPicker(home);
        // When reopened, the picker marks row 1, read back from the stored choice.
        assertEquals(app.getColor(R.color.green), ((ColorDrawable) urls.getChildAt(1).getBackground()).getColor());
    }

    /**
     * Opens the picker from the settings button, finds it by TAG, and waits until it shows one row
     * for each API_URLS entry, which is 2 here.
     */
    private static RecyclerView openUrlPicker(HomeActivity home) {
        home.findViewById(R.id.settingsImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        UrlPickerDialog dialog = (UrlPickerDialog) home.getSupportFragmentManager()
                .findFragmentByTag(UrlPickerDialog.Companion.getTAG());
        RecyclerView urls = dialog.requireView().findViewById(R.id.recyclerView);
        Host.idleUntil(() -> urls.getChildCount() == BuildConfig.API_URLS.size());
        return urls;
    }

    @Test
    public void logoutAsksFirstAndYesStopsTheTunnelAndOpensLogin() throws Exception {
        HomeActivity home = Host.startHome();
        OpenVpnApi.startVpn(app, "", "Canada", "", "");
        home.findViewById(R.id.logOutImageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleFor(200);
        assertFalse(home.isFinishing());
        assertEquals("CONNECTED", OpenVPNService.getStatus());

        home.findViewById(R.id.logOutImageView).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), Host.next(home).getComponent().getClassName());
        assertFalse(SharedPrefUtil.INSTANCE.getLoggedInStatus(app));
        assertNotEquals("CONNECTED", OpenVPNService.getStatus());
    }
}
