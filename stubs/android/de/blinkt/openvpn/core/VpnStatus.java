/*
 * Stand-in for the OpenVPN library's VpnStatus. The stand-in tunnel writes no log, so there is no
 * log cache to read back.
 */
package de.blinkt.openvpn.core;

import java.io.File;

public final class VpnStatus {
    private VpnStatus() {
    }

    /**
     * An empty body: unlike the library, this starts no log-cache thread and ignores cacheDir.
     */
    public static void initLogCache(File cacheDir) {
    }
}
