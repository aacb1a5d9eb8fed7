/*
 * Builds broadcast intents through static factories and sends them with broadcast. Each factory
 * sets the action and its extras, putExtra can add boolean extras before sending, and
 * BroadcastManager delivers the intent on the main thread. activateModule returns the subclass
 * that also carries a user info map.
 */
package com.velmeren.Helpers.Intents;

import android.content.Intent;

import com.velmeren.Configuration.Module;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;

public class IntentBuilder {
    public static final String MODULE_BADGE_COUNT_DID_CHANGE = "MODULE_BADGE_COUNT_DID_CHANGE";
    public static final String MODULE_TYPE_KEY = "MODULE_TYPE_KEY";
    public static final String BADGE_COUNT_KEY = "BADGE_COUNT_KEY";

    protected final Intent mIntent;

    /**
     * Protected so only the factories and ActivateModuleIntentBuilder create instances; the action
     * is fixed once built.
     */
    protected IntentBuilder(String action) {
        mIntent = new Intent(action);
    }

    public static IntentBuilder dataDidChange(Class<? extends SyncableEntity> entityClass) {
        return new IntentBuilder(SyncableEntity.getDataDidChangeEventName(entityClass));
    }

    public static ActivateModuleIntentBuilder activateModule(Module.Type type) {
        return new ActivateModuleIntentBuilder(type);
    }

    public static IntentBuilder moduleBadgeCountDidChange(Module.Type type, long count) {
        IntentBuilder builder = new IntentBuilder(MODULE_BADGE_COUNT_DID_CHANGE);
        builder.mIntent.putExtra(MODULE_TYPE_KEY, type);
        // The count is stored as a long, so receivers have to read it as a long extra.
        builder.mIntent.putExtra(BADGE_COUNT_KEY, count);
        return builder;
    }

    public IntentBuilder putExtra(String key, boolean value) {
        mIntent.putExtra(key, value);
        return this;
    }

    public void broadcast() {
        BroadcastManager.sendBroadcastOnMainThread(mIntent);
    }

    public static final class Specific {
        public static final String TEE_SHEET_ORDER_CHANGED = "TEE_SHEET_ORDER_CHANGED";

        private Specific() { }

        /**
         * Action for a tee sheet order change, with no extras.
         */
        public static IntentBuilder teeSheetOrderChanged() {
            return new IntentBuilder(TEE_SHEET_ORDER_CHANGED);
        }
    }
}
