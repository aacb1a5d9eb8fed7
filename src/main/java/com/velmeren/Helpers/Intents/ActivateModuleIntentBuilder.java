package com.velmeren.Helpers.Intents;

import com.velmeren.Configuration.Module;

import java.util.HashMap;

/**
 * Asks the root page to show a module: the intent carries the {@link Module.Type} under
 * {@link Module#ACTIVATE_MODULE_KEY_FOR_TYPE} and a HashMap of the user info under
 * {@link Module#ACTIVATE_MODULE_USER_INFO}.
 */
public class ActivateModuleIntentBuilder extends IntentBuilder {
    private final HashMap<String, Object> mUserInfo = new HashMap<>();

    ActivateModuleIntentBuilder(Module.Type type) {
        super(Module.ACTIVATE_MODULE_BROADCAST);
        mIntent.putExtra(Module.ACTIVATE_MODULE_KEY_FOR_TYPE, type);
        mIntent.putExtra(Module.ACTIVATE_MODULE_USER_INFO, mUserInfo);
    }

    public ActivateModuleIntentBuilder putUserInfo(String key, Object value) {
        mUserInfo.put(key, value);
        return this;
    }
}
