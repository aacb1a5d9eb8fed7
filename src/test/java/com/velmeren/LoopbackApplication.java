package com.velmeren;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.velmeren.UI.RootPage.ICApplication;

import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as the manifest names it, for runs on one machine: its setup (APP_CONFIG) from -Dapp.config (register when
 * not given), its socket servers bound to 127.0.0.1, and its Wi-Fi
 * on this machine's loopback network, so that a local search (127.0.0.1-254) finds the devices that run here.
 */
public class LoopbackApplication extends ICApplication {
    @Override
    public void onCreate() {
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString("SOCKET_SERVERS_BIND_ADDRESS", "127.0.0.1")
                .putString("APP_CONFIG", System.getProperty("app.config")).commit();
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf((WifiManager) getSystemService(WIFI_SERVICE)).setConnectionInfo(wifi);
        super.onCreate();
    }
}
