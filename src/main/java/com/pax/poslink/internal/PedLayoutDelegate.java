/*
 * Receives PedManager key layouts, either as a list of PedKeyInfo or as a map from KeyCode to
 * View, each with an autoSwitchPage flag.
 */
package com.pax.poslink.internal;

import android.view.View;

import com.pax.poslink.peripheries.PedManager;

import java.util.List;
import java.util.Map;

public interface PedLayoutDelegate {
    void onKeyInfoList(boolean autoSwitchPage, List<PedManager.PedKeyInfo> keyInfoList);
    void onKeyViewMap(boolean autoSwitchPage, Map<PedManager.KeyCode, View> keyViewMap);
}
