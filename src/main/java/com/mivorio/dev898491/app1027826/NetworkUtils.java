package com.mivorio.dev898491.app1027826;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Network checks of the audio cache. */
public final class NetworkUtils {
    private NetworkUtils() {
    }

    /** Whether any network interface is up (the loopback counts: a local server is a source too). */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces() returns null when the device has no interfaces; the loop then
            // ends and the answer is false.
            while (interfaces != null && interfaces.hasMoreElements()) {
                if (interfaces.nextElement().isUp()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error listing interfaces counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
