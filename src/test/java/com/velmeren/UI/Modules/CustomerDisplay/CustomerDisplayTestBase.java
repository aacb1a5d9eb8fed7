package com.velmeren.UI.Modules.CustomerDisplay;

import android.view.View;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in its customer display config beside a register's CustomerDisplayServer in the same process, which it
 * finds by its local search (on 127.0.0.x, the test's network); a register app of its own may start beside the display.
 * Helpers act on the display's page.
 */
public abstract class CustomerDisplayTestBase extends RegisterTestBase {
    private static final int[] DIGITS = {R.id.numpad_button_0, R.id.numpad_button_1, R.id.numpad_button_2,
            R.id.numpad_button_3, R.id.numpad_button_4, R.id.numpad_button_5, R.id.numpad_button_6,
            R.id.numpad_button_7, R.id.numpad_button_8, R.id.numpad_button_9};
    protected View mDisplay;
    private ActivityController<RootActivity> mDisplayController;

    @Override
    public void stopApp() {
        if (mDisplayController != null) {
            controller.pause().stop().destroy();
            controller = mDisplayController;
        }
        BroadcastManager.clearStickyBroadcast(CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE);   // kept for the next payment page
        CustomerDisplayClient.getInstance().disconnect();
        CustomerDisplayServer.getInstance().stop();
        super.stopApp();
    }

    /**
     * The register puts its display server on a free port; then the app, as the customer display, logs in and waits
     * until it has found the register on the local network and linked to it.
     */
    protected void logInDisplay() throws Exception {
        final CustomerDisplayServer register = CustomerDisplayServer.getInstance();
        putDisplayServerOnAFreePort(R.string.customer_display_server_settings);

        Settings.putString("APP_CONFIG", "customerDisplay");
        logIn(OWNER_EMAIL, OWNER_PIN);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Module module = Module.getModuleByType(Module.Type.CUSTOMER_DISPLAY);
                return module != null && module.isModulePageFragmentLoaded() && module.getModulePageFragment().isAdded()
                        && CustomerDisplayClient.getInstance().isConnected() && !register.getConnections().isEmpty();
            }
        }, 60);
        mDisplay = Module.getModuleByType(Module.Type.CUSTOMER_DISPLAY).getModulePageFragment().getView();
    }

    /** Starts the register beside the display, an app of its own configuration, and logs it in. */
    protected void startRegisterApp() {
        mDisplayController = controller;
        Settings.putString("APP_CONFIG", "register");
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        logInAndSync();
    }

    /** Types the phone number on the display's numpad for the customer. */
    protected void enterPhoneOnDisplay(String phone) {
        displayClick(R.id.customer_name_text_view);
        for (char digit : phone.toCharArray()) {
            displayClick(DIGITS[digit - '0']);
        }
        displayClick(R.id.numpad_button_enter);
    }

    protected void displayClick(int id) {
        View view = shown(mDisplay, id);
        assertTrue(getClass().getSimpleName() + " click " + id, view != null && view.performClick());
        idle();
    }

    protected void waitForView(final int id) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                nextFrame();
                return shown(mDisplay, id) != null;
            }
        }, 20);
    }

    protected void waitForText(final String text) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                nextFrame();
                return shownText(mDisplay, text) != null;
            }
        }, 20);
    }

    /** Lets a frame pass, so that the display's lists lay out what arrived. */
    private void nextFrame() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
    }
}
