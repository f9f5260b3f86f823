/*
 * Stand-in for the OpenVPN library's OpenVpnApi, which no registry here serves. A tunnel is a
 * device and is not rebuilt: starting one records the config and credentials it is given and
 * reports the tunnel as connected.
 */
package de.blinkt.openvpn;

import android.content.Context;
import android.os.RemoteException;
import de.blinkt.openvpn.core.OpenVPNService;

public final class OpenVpnApi {
    private OpenVpnApi() {
    }

    public static void startVpn(Context context, String inlineConfig, String country,
            String userName, String password) throws RemoteException {
        OpenVPNService.start(context, inlineConfig, country, userName, password);
    }
}
