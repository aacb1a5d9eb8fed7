// Stands in for the PAX terminal's platform API: system settings (keys, bars, hotspot, menus, screen timeout, mobile data, APNs) kept in memory.
package com.pax.api;

import com.pax.api.model.Apn;
import com.pax.api.model.PosMenu;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

public class MiscSettings {
    private static final Set<String> off = new HashSet<>();
    private static final Map<PosMenu, Boolean> disabledMenus = new EnumMap<>(PosMenu.class);
    private static final List<Apn> apns = new ArrayList<>();
    private static int screenOffTime = 60000;

    public static synchronized void setHomeKeyDisable(boolean disable) { set("homeKey", disable); }
    public static synchronized void setRecentKeyDisable(boolean disable) { set("recentKey", disable); }
    public static synchronized void setPowerKeyDisable(boolean disable) { set("powerKey", disable); }
    public static synchronized void setStatusBarDisable(boolean disable) { set("statusBar", disable); }
    public static synchronized void setStatusBarInvisible(boolean invisible) { set("statusBarHidden", invisible); }
    public static synchronized void setNavigationBarDisable(boolean disable) { set("navigationBar", disable); }
    public static synchronized void setNavigationBarInvisible(boolean invisible) { set("navigationBarHidden", invisible); }
    public static synchronized void disableWifiHotspot(boolean disable) { set("wifiHotspot", disable); }
    public static synchronized boolean isHomeKeyDisabled() { return off.contains("homeKey"); }
    public static synchronized boolean isRecentKeyDisabled() { return off.contains("recentKey"); }
    public static synchronized boolean isPowerKeyDisabled() { return off.contains("powerKey"); }
    public static synchronized boolean isStatusBarDisabled() { return off.contains("statusBar"); }
    public static synchronized boolean isStatusBarInvisible() { return off.contains("statusBarHidden"); }
    public static synchronized boolean isNavigationBarDisabled() { return off.contains("navigationBar"); }
    public static synchronized boolean isNavigationBarInvisible() { return off.contains("navigationBarHidden"); }
    public static synchronized boolean isWifiHotspotDisable() { return off.contains("wifiHotspot"); }

    public static synchronized boolean enableKeyEvent() { set("keyEvent", false); return true; }
    public static synchronized boolean disableKeyEvent() { set("keyEvent", true); return true; }
    public static synchronized boolean enableMobileData() { set("mobileData", false); return true; }
    public static synchronized boolean disableMobileData() { set("mobileData", true); return true; }

    public static synchronized void disablePosMenu(Map<PosMenu, Boolean> menus) {
        disabledMenus.putAll(menus);
    }

    public static synchronized boolean isPosMenuDisabled(PosMenu menu) {
        return Boolean.TRUE.equals(disabledMenus.get(menu));
    }

    public static synchronized void setScreenOffTime(int ms) {
        if (ms <= 0) {
            throw new DeviceException(98, "screen off time must be positive");
        }
        screenOffTime = ms;
    }

    public static synchronized int getScreenOffTime() {
        return screenOffTime;
    }

    /** data is an apns XML document of &lt;apn carrier mcc mnc apn user password type .../&gt; entries. */
    public static synchronized boolean addApns(byte[] data) {
        try {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data)).getElementsByTagName("apn");
            for (int i = 0; i < nodes.getLength(); i++) {
                Element node = (Element) nodes.item(i);
                Apn apn = new Apn();
                apn.id = apns.size() + 1;
                apn.name = node.getAttribute("carrier");
                apn.apn = node.getAttribute("apn");
                apn.mcc = node.getAttribute("mcc");
                apn.mnc = node.getAttribute("mnc");
                apn.numeric = apn.mcc + apn.mnc;
                apn.user = node.getAttribute("user");
                apn.password = node.getAttribute("password");
                apn.type = node.getAttribute("type");
                apn.protocol = node.getAttribute("protocol");
                apns.add(apn);
            }
            return nodes.getLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    public static synchronized List<Apn> getApnList() {
        return new ArrayList<>(apns);
    }

    public static synchronized Apn getCurrentApn() {
        for (Apn apn : apns) {
            if (apn.current == 1) {
                return apn;
            }
        }
        return null;
    }

    public static synchronized boolean removeApn(String name) {
        for (Apn apn : apns) {
            if (apn.apn.equals(name)) {
                return apns.remove(apn);
            }
        }
        return false;
    }

    /** Makes the APN of that carrier the current one with the given login; 1 on success, 0 if there is none. */
    public static synchronized int switchAPN(String carrierName, String userName, String password) {
        Apn found = null;
        for (Apn apn : apns) {
            if (apn.name.equals(carrierName)) {
                found = apn;
            }
        }
        if (found == null) {
            return 0;
        }
        for (Apn apn : apns) {
            apn.current = apn == found ? 1 : 0;
        }
        found.user = userName;
        found.password = password;
        return 1;
    }

    public static synchronized int switchAPN(String carrierName, String userName, String password, String apnXmlName, int country) {
        return switchAPN(carrierName, userName, password);
    }

    private static void set(String setting, boolean isOff) {
        if (isOff) {
            off.add(setting);
        } else {
            off.remove(setting);
        }
    }
}
