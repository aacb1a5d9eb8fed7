/*
 * Drives the customer display against a CustomerDisplayServer in the same process and records what
 * the display sends back. A receiver, registered around each test, stores the last intent of each
 * arrival action in mArrived, and waitForArrival polls that map. One test pushes an order and
 * states from the server directly. The others start a register app, either beside the display or
 * in its place after a logout, to check searching again, the signature prompt, and the receipt
 * choice reaching a network printer.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.ManualEntryPaymentFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The order shows on the display, and what the customer enters arrives at the register (its server alone, or a
 * register app of its own beside the display); the display searches for its register again; the register offers
 * its signature prompt on the linked display.
 */
public class CustomerDisplayTest extends CustomerDisplayTestBase {
    /**
     * Holds the last intent received for each action; a later broadcast of the same action
     * replaces the earlier one.
     */
    private final Map<String, Intent> mArrived = new HashMap<>();
    /**
     * Registered in startApp and unregistered in stopApp, for the three arrival actions the tests
     * wait on.
     */
    private final BroadcastReceiver mRegister = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mArrived.put(intent.getAction(), intent);
        }
    };

    /** The seed's company with a card gateway that takes cards keyed in. */
    @Override
    protected Path seedFile() throws Exception {
        return seedWithMerchant("VC:1");
    }

    @Override
    public void startApp() throws Exception {
        // Registered before super.startApp, so arrivals during startup are kept.
        BroadcastManager.observeBroadcasts(true, mRegister, CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE,
                CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE, CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE);
        super.startApp();
    }

    @Override
    public void stopApp() {
        // Passes the same actions as at registration, so the receiver is removed from each of
        // them.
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
        // The display gets the order over its socket, not at once, so the text checks below poll.
        register.notifyClientsAboutUpdate(order, false);
        waitForText("(1 item)");
        waitForText("$12.48");

        enterPhoneOnDisplay("5185550199");
        // The typed phone leads to the loyalty sign-up prompt; its Sign up button sends the
        // customer info, whose cellPhone must equal the digits typed.
        waitForText("Join our loyalty program and earn rewards!");
        assertTrue(shownText(mDisplay, "Cancel") != null);
        clickText(mDisplay, "Sign up");
        waitForArrival(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE);
        assertTrue(shownText(mDisplay, "A sign-up link has been sent.") != null && shownText(mDisplay, "OK") != null);
        DBOrder.OrderCustomerInfo customerInfo = (DBOrder.OrderCustomerInfo) mArrived
                .get(CustomerDisplayProtocol.CUSTOMER_INFO_DID_ARRIVE).getSerializableExtra(CustomerDisplayProtocol.CUSTOMER_INFO_KEY);
        assertEquals("5185550199", customerInfo.cellPhone);

        // The server moves the display to its signature page directly, with no payment on a
        // register.
        register.pushState(CustomerDisplayServer.State.SIGNATURE);
        waitForView(R.id.drawing_view);
        // One stroke is drawn, so the accept button has a signature to send.
        sign(shown(mDisplay, R.id.drawing_view));
        displayClick(R.id.accept_button);
        waitForArrival(CustomerDisplayProtocol.SIGNATURE_DID_ARRIVE);
        assertTrue(shown(mDisplay, R.id.message_text_view) != null);
        // After the signature is sent, the display returns to the order total, still with no tip.
        waitForText("Total $12.48 + tip $0.00");

        // Finalizing the order and pushing it again moves the display to its receipt page.
        order.finalizeAndSave();
        register.notifyClientsAboutUpdate(order, false);
        waitForView(R.id.print_receipt_button);
        displayClick(R.id.print_receipt_button);
        waitForArrival(CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE);
        CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options =
                (CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions) mArrived
                        .get(CustomerDisplayProtocol.RECEIPT_OPTIONS_DID_ARRIVE).getSerializableExtra(CustomerDisplayProtocol.RECEIPT_OPTIONS_KEY);
        // The Print receipt choice comes back with printReceipt set.
        assertTrue(options.printReceipt);
    }

    @Test
    public void displaySearchesForTheRegisterAgainFromTheInfoPopup() throws Exception {
        logInDisplay();
        // The info button opens a popup whose status line names the register's address.
        click(R.id.info_button);
        TextView status = shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.connection_info_text_view);
        assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected: 127.0.0.1"));
        // Tapping the status line asks whether to search again, and the positive button confirms
        // it.
        status.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        waitUntil(() -> CustomerDisplayClient.getInstance().isConnected() && "127.0.0.1".equals(DBCustomerDisplay.getServerIPAddress()), 20);
    }

    /** With capture signature on (Features), a card keyed in on the register asks the linked display for the signature. */
    @Test
    public void registerOffersTheSignaturePromptOnTheLinkedDisplay() throws Exception {
        // The display logs in first, so the register's server runs with a linked display. The app
        // then logs out and logs back in with the register configuration.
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
        // The manual-entry page is added after the payment method is picked, and its view may come
        // later, so both are awaited.
        waitUntil(() -> find(ManualEntryPaymentFragment.class) != null && find(ManualEntryPaymentFragment.class).getView() != null, 10);
        ManualEntryPaymentFragment card = find(ManualEntryPaymentFragment.class);
        setItem(card, R.id.cardNumberItem, "4111111111111111");
        setItem(card, R.id.cvvItem, "123");
        // The card expires 400 days ahead. The L makes the product a long, since 400 × 24 × 3600 ×
        // 1000 = 34,560,000,000 would overflow an int.
        setItem(card, R.id.expirationDateItem, new Date(System.currentTimeMillis() + 400L * 24 * 3600 * 1000));
        card.getView().findViewById(R.id.next_button).performClick();
        idle();
        // Pressing next with capture signature on must leave the server in its SIGNATURE state,
        // the state that showed the drawing page in the first test.
        assertEquals(CustomerDisplayServer.State.SIGNATURE, CustomerDisplayServer.getInstance().getState());
    }

    /** The register beside the display, its default printer found on Settings › Printers. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void registerTakesTheCustomerAndTheReceiptChoiceFromTheDisplay() throws Exception {
        // Try-with-resources closes the printer socket when the test ends, whether it passes or
        // fails.
        try (ServerSocket printerSocket = networkPrinterSocket()) {
            logInDisplay();
            startRegisterApp();
            // The register's default printer points at the socket's own address.
            makeDefaultPrinter(printerSocket.getInetAddress().getHostAddress());
            openModule(Module.Type.REGISTER, RegisterFragment.class);
            addProduct(1);
            waitForText("$12.96");

            enterPhoneOnDisplay("5185550111");   // Ada's phone number: a known customer
            // The customer lookup finishes after the phone is entered, not at once; the order's
            // customer stops being the guest when it does.
            waitUntil(() -> !register().getOrder().getCustomer().isGuest, 20);
            assertEquals("Ada", register().getOrder().getCustomer().firstName);

            DBOrder order = register().getOrder();
            clickCharge();
            clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");   // no cash drawer
            // Set up before pay, and polled below until it holds the printed output.
            AtomicReference<String> printed = escPosPrinter(printerSocket);
            pay("Cash");
            // The order is reloaded from storage and must be finalized once pay has run.
            assertTrue(reload(order).isFinalized());
            waitForText("Print receipt");
            // Every receipt choice must be offered on the display beside Print receipt.
            for (String caption : new String[]{"Text receipt", "E-mail receipt", "No receipt"}) {
                assertTrue(caption, shownText(mDisplay, caption) != null);
            }
            clickText(mDisplay, "Print receipt");
            // The print request goes from the display to the register, then to the socket, so the
            // test waits for output.
            waitUntil(() -> printed.get() != null, 30);
            assertTrue(printed.get().contains("\u001Dv0"));
        }
    }

    private void sign(View view) {
        // Down at (10,10), a move to (60,40) 10 ms later, and up at (90,30) at 20 ms share one
        // down time, so they make a single stroke.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, 90, 30, 0));
        idle();
    }

    private void waitForArrival(final String action) {
        // Polls the map that mRegister fills until the action has arrived at least once in this
        // test.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mArrived.containsKey(action);
            }
        }, 20);
    }
}
