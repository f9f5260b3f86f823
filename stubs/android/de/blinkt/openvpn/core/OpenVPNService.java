/*
 * Stand-in for the OpenVPN library's service, which no registry here serves: it keeps the
 * tunnel's status and what it was started with, and sends the "connectionState" local broadcasts
 * (extra "state") that the app's receiver reads.
 */
package de.blinkt.openvpn.core;

import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public final class OpenVPNService {
    private static final String DEFAULT_STATUS = "IDLE";
    private static String status = DEFAULT_STATUS;
    private static Context context;
    public static String config;
    public static String country;
    public static String userName;
    public static String password;

    private OpenVPNService() {
    }

    public static synchronized String getStatus() {
        return status;
    }

    public static synchronized void setDefaultStatus() {
        status = DEFAULT_STATUS;
    }

    public static synchronized void start(Context context, String inlineConfig, String country,
            String userName, String password) {
        OpenVPNService.context = context.getApplicationContext();
        OpenVPNService.config = inlineConfig;
        OpenVPNService.country = country;
        OpenVPNService.userName = userName;
        OpenVPNService.password = password;
        send("CONNECTED");
    }

    /** Stops a running tunnel; nothing is sent when none runs. */
    static synchronized void stop() {
        if ("CONNECTED".equals(status)) {
            send("DISCONNECTED");
        }
    }

    private static void send(String state) {
        status = state;
        LocalBroadcastManager.getInstance(context)
                .sendBroadcast(new Intent("connectionState").putExtra("state", state));
    }
}
