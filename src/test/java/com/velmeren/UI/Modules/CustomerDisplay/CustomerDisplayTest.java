package com.velmeren.UI.Modules.CustomerDisplay;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app in its customer display config beside a register's CustomerDisplayServer in the same process, which it
 * finds by its local search (on 127.0.0.x, the test's network): the order shows, and what the customer enters arrives at the register (its server alone,
 * or a register app of its own beside the display).
 */
public class CustomerDisplayTest extends RegisterTestBase {
    private static final int[] DIGITS = {R.id.numpad_button_0, R.id.numpad_button_1, R.id.numpad_button_2,
            R.id.numpad_button_3, R.id.numpad_button_4, R.id.numpad_button_5, R.id.numpad_button_6,
            R.id.numpad_button_7, R.id.numpad_button_8, R.id.numpad_button_9};
    private final Map<String, Intent> mArrived = new HashMap<>();
    private final BroadcastReceiver mRegister = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mArrived.put(intent.getAction(), intent);
        }
    };
    private View mDisplay;

    /** The seed's company with a card gateway that takes cards keyed in. */
    @Override
    protected Path seedFile() throws Exception {
        return seedWithMerchant("VC:1");
    }

    @Override
    public void startApp() throws Exception {
        BroadcastManager.observeBroadcasts(true, mRegister, CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE,
                CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE, CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE);
        super.startApp();
    }

    @Override
    public void stopApp() {
        BroadcastManager.observeBroadcasts(false, mRegister, CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE,
                CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE, CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE);
        BroadcastManager.clearStickyBroadcast(CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE);   // kept for the next payment page
        CustomerDisplayClient.getInstance().disconnect();
        CustomerDisplayServer.getInstance().stop();
        super.stopApp();
    }

    /**
     * The register puts its display server on a free port on its settings page; then the app, as the customer display,
     * logs in and waits until it has found the register on the local network and linked to it.
     */
    private void logInDisplay() throws Exception {
        final CustomerDisplayServer register = CustomerDisplayServer.getInstance();
        logInAndSync();
        SettingsSubPageFragment page = openSettingsPage(R.string.customer_display_server_settings);
        try (ServerSocket free = new ServerSocket(0)) {
            setItem(page, R.id.display_server_port_item, (double) free.getLocalPort());
        }
        page.getNavigationItem().getRightButton().performClick();
        activity().logout();
        idle();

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

    @Test
    public void displayShowsTheRegistersOrderAndSendsBackWhatTheCustomerEnters() throws Exception {
        final CustomerDisplayServer register = CustomerDisplayServer.getInstance();
        logInDisplay();

        DBProductService shampoo = new DBProductService();
        shampoo.name = "Shampoo";
        shampoo.price = 12;
        DBOrder order = DBOrder.createEmptyOrder();
        order.addProductService(shampoo, true);
        register.notifyClientsAboutUpdate(order, false);
        waitForText("(1 item)");
        waitForText("$12.48");

        displayClick(R.id.customer_name_text_view);
        for (char digit : "5185550199".toCharArray()) {
            displayClick(DIGITS[digit - '0']);
        }
        displayClick(R.id.numpad_button_enter);
        waitForView(R.id.loyalty_sign_up_button);
        displayClick(R.id.loyalty_sign_up_button);
        waitForArrival(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE);
        DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) mArrived
                .get(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE).getSerializableExtra(CustomerDisplayProtocol.CUSTOMER_INFO_KEY);
        assertEquals("5185550199", customerInfo.cellPhone);

        register.pushState(CustomerDisplayServer.State.SIGNATURE);
        waitForView(R.id.drawing_view);
        sign(find(mDisplay, R.id.drawing_view));
        displayClick(R.id.accept_button);
        waitForArrival(CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE);
        assertTrue(find(mDisplay, R.id.message_text_view) != null);
        waitForText("Total $12.48 + tip $0.00");

        order.finalizeAndSave();
        register.notifyClientsAboutUpdate(order, false);
        waitForView(R.id.print_receipt_button);
        displayClick(R.id.print_receipt_button);
        waitForArrival(CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE);
        CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options =
                (CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions) mArrived
                        .get(CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE).getSerializableExtra(CustomerDisplayProtocol.RECEIPT_OPTIONS_KEY);
        assertTrue(options.printReceipt);
    }

    @Test
    public void displaySearchesForTheRegisterAgainFromTheInfoPopup() throws Exception {
        logInDisplay();
        click(R.id.info_button);
        TextView status = shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.connection_info_text_view);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected: 127.0.0.1"));
        status.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> CustomerDisplayClient.getInstance().isConnected() && "127.0.0.1".equals(DBCustomerDisplay.getServerIPAddress()), 20);
    }

    /** With capture signature on (Features), a card keyed in on the register asks the linked display for the signature. */
    @Test
    public void registerOffersTheSignaturePromptOnTheLinkedDisplay() throws Exception {
        logInDisplay();
        activity().logout();
        idle();
        Settings.putString("APP_CONFIG", "register");
        logInAndSync();
        setItem(openSettingsPage(R.string.app_name_settings), R.id.capture_signature_form_item, true);
        openModule(Module.Type.REGISTER, RegisterFragment.class);
        startOrder();
        clickCharge();
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");   // no cash drawer
        pay(activity().getString(R.string.payment_method_CreditCardManual));
        waitUntil(() -> find(ManualEntryPaymentFragment.class) != null && find(ManualEntryPaymentFragment.class).getView() != null, 10);
        ManualEntryPaymentFragment card = find(ManualEntryPaymentFragment.class);
        setItem(card, R.id.cardNumberItem, "4111111111111111");
        setItem(card, R.id.cvvItem, "123");
        setItem(card, R.id.expirationDateItem, new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000));
        card.getView().findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(CustomerDisplayServer.State.SIGNATURE, CustomerDisplayServer.getInstance().getState());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerTakesTheCustomerAndTheReceiptChoiceFromTheDisplay() throws Exception {
        logInDisplay();
        // the register beside it, an app of its own configuration
        ActivityController<RootActivity> display = controller;
        Settings.putString("APP_CONFIG", "register");
        controller = Robolectric.buildActivity(RootActivity.class).setup();
        try {
            logInAndSync();
            addProduct(1);
            waitForText("$12.96");

            // Ada's phone number: a known customer
            displayClick(R.id.customer_name_text_view);
            for (char digit : "5185550111".toCharArray()) {
                displayClick(DIGITS[digit - '0']);
            }
            displayClick(R.id.numpad_button_enter);
            waitUntil(() -> register().getOrder().getCustomer() != null, 20);
            assertEquals("Ada", register().getOrder().getCustomer().firstName);

            DBOrder order = register().getOrder();
            clickCharge();
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");   // no cash drawer
            try (ServerSocket printerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                Settings.putString(Printer.DEFAULT_PRINTER_KEY, "127.0.0.1:" + printerSocket.getLocalPort());
                AtomicReference<String> printed = escPosPrinter(printerSocket);
                pay("Cash");
                assertTrue(reload(order).isFinalized());
                waitForView(R.id.print_receipt_button);
                displayClick(R.id.print_receipt_button);
                waitUntil(() -> printed.get() != null, 30);
                assertTrue(printed.get().contains("\u001Dv0"));
            }
        } finally {
            controller.pause().stop().destroy();
            controller = display;
        }
    }

    private void displayClick(int id) {
        View view = find(mDisplay, id);
        assertTrue(getClass().getSimpleName() + " click " + id, view != null && view.performClick());
        idle();
    }

    private void sign(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        idle();
    }

    private void waitForView(final int id) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                nextFrame();
                return find(mDisplay, id) != null;
            }
        }, 20);
    }

    private void waitForText(final String text) {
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

    private void waitForArrival(final String action) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mArrived.containsKey(action);
            }
        }, 20);
    }

    /** The shown view with the id on the display's page. */
    private static View find(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
