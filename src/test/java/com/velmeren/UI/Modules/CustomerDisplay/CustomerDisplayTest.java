package com.velmeren.UI.Modules.CustomerDisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The order shows on the display, and what the customer enters arrives at the register (its server alone, or a
 * register app of its own beside the display).
 */
public class CustomerDisplayTest extends CustomerDisplayTestBase {
    private final Map<String, Intent> mArrived = new HashMap<>();
    private final BroadcastReceiver mRegister = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mArrived.put(intent.getAction(), intent);
        }
    };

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
        super.stopApp();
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
        waitForText("$12.00");

        displayClick(R.id.customer_name_text_view);
        for (char digit : "5185550199".toCharArray()) {
            displayClick(DIGITS[digit - '0']);
        }
        displayClick(R.id.numpad_button_enter);
        waitForText("Join our loyalty program and earn rewards!");
        assertTrue(shownText(mDisplay, "Cancel") != null);
        clickText(mDisplay, "Sign up");
        waitForArrival(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE);
        assertTrue(shownText(mDisplay, "A sign-up link has been sent.") != null && shownText(mDisplay, "OK") != null);
        DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) mArrived
                .get(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE).getSerializableExtra(CustomerDisplayProtocol.CUSTOMER_INFO_KEY);
        assertEquals("5185550199", customerInfo.cellPhone);

        register.pushState(CustomerDisplayServer.State.SIGNATURE);
        waitForView(R.id.drawing_view);
        sign(find(mDisplay, R.id.drawing_view));
        displayClick(R.id.accept_button);
        waitForArrival(CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE);
        assertTrue(find(mDisplay, R.id.message_text_view) != null);
        waitForText("Total $12.00 + tip $0.00");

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
            waitUntil(() -> !register().getOrder().getCustomer().isGuest, 20);
            assertEquals("Ada", register().getOrder().getCustomer().firstName);

            DBOrder order = register().getOrder();
            clickCharge();
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");   // no cash drawer
            try (ServerSocket printerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                Settings.putString(Printer.DEFAULT_PRINTER_KEY, "127.0.0.1:" + printerSocket.getLocalPort());
                AtomicReference<String> printed = escPosPrinter(printerSocket);
                pay("Cash");
                assertTrue(reload(order).isFinalized());
                waitForText("Print receipt");
                for (String caption : new String[]{"Text receipt", "E-mail receipt", "No receipt"}) {
                    assertTrue(caption, shownText(mDisplay, caption) != null);
                }
                clickText(mDisplay, "Print receipt");
                waitUntil(() -> printed.get() != null, 30);
                assertTrue(printed.get().contains("\u001Dv0"));
            }
        } finally {
            controller.pause().stop().destroy();
            controller = display;
        }
    }

    private void sign(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        idle();
    }

    private void waitForArrival(final String action) {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mArrived.containsKey(action);
            }
        }, 20);
    }
}
