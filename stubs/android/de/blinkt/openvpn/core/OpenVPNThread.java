/*
 * Stand-in for the OpenVPN library's tunnel thread: stopping it stops the stand-in tunnel.
 */
package de.blinkt.openvpn.core;

public final class OpenVPNThread {
    private OpenVPNThread() {
    }

    public static void stop() {
        OpenVPNService.stop();
    }
}
