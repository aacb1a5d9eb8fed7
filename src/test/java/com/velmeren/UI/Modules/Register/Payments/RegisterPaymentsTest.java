package com.velmeren.UI.Modules.Register.Payments;

import android.app.AlertDialog;
import android.widget.EditText;


import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.Subpages.PinPadPaymentFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;


import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Register checkout: an order paid by the tenders the register offers, then its receipt. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterPaymentsTest extends RegisterTestBase {

    /** The seed's company with a PAX merchant and house accounts. */
    @Override
    protected Path seedFile() throws Exception {
        // The merchant seed is read back from its file and parsed so house accounts can be
        // switched on for the first location before it is written again.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedWithMerchant("PX:TSYS")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("houseAccountEnabled", true);
        return write(seed);
    }

    /** Logs in, opens the drawer and puts a shampoo ($12 + 8% tax) on the register's order for Ada. */
    @Override
    protected DBOrder startOrder() {
        // The register is opened before the base class builds the order; the asserts pin the one
        // item and the customer that every amount below relies on.
        openRegister();
        DBOrder order = super.startOrder();
        assertEquals(1, order.getItems().size());
        assertEquals("Ada", order.getCustomer().firstName);
        return order;
    }

    /** Presses Charge and picks the tender by its name in the register's list of payment methods. */
    protected void charge(String methodName) {
        // Goes through the Charge button first, so the payment list is the one the register shows
        // for the current order.
        click(R.id.charge_button);
        pay(methodName);
    }

    @Test
    public void cashSaleEndsWithPrintedAndEmailedReceipt() throws Exception {
        DBOrder order = startOrder();
        charge("Cash");

        // Reloaded so the asserts see what was saved, not the register's in-memory order.
        DBOrder saved = reload(order);
        assertTrue(saved.isFinalized());
        List<DBPayment> payments = saved.getPayments();
        assertEquals(1, payments.size());
        assertEquals(PaymentMethod.Type.Cash, payments.get(0).getPaymentType());
        // The total is 12.00 plus 8% tax: 12.00 × 1.08 = 12.96.
        assertEquals(12.96, payments.get(0).paymentAmount, 0.001);
        assertEquals(DBCashRegister.getActiveCashRegister().mobileId, saved.cashRegisterMobileId);
        // After the sale the register moves on to a new, empty order.
        assertTrue(register().getOrder() != order && register().getOrder().getItems().isEmpty());

        // the receipt: the ESC/POS printer found on Settings › Printers is made the default one, the order's details print to it
        try (ServerSocket printerSocket = networkPrinterSocket()) {
            // The reference stays null until the printer socket receives data, which is what the
            // wait below polls.
            AtomicReference<String> printed = escPosPrinter(printerSocket);
            // The printer is found by the socket's host address and made the default, so the print
            // action goes to it without asking.
            makeDefaultPrinter(printerSocket.getInetAddress().getHostAddress());

            ticketAction("Print customer copy");
            waitUntil(() -> printed.get() != null, 30);
            // the rendered receipt arrives as a raster image (GS v 0)
            assertTrue(printed.get().contains("\u001Dv0"));

            ticketAction("Email receipt");
            // The address goes into the first EditText in the latest dialog before its positive
            // button is pressed.
            find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("buyer@example.com");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            // The email is recorded as a row in the database; there is just one here, so
            // executeSingle reads it.
            DBOrderEmailReceipt receipt = new Select().from(DBOrderEmailReceipt.class).executeSingle();
            assertNotNull(receipt);
            assertEquals("buyer@example.com", receipt.toEmail);
            // The receipt is tied to the order through its mobileId.
            assertEquals(saved.mobileId, receipt.orderMobileId);
        }
    }

    @Test
    public void saleWithNoCustomerPickedIsPaidAsTheGuest() {
        openRegister();
        // No customer is picked, so the order gets the guest customer when it is paid.
        addProduct(1);
        DBOrder order = register().getOrder();
        charge("Cash");
        assertTrue(reload(order).isFinalized());
        assertTrue(reload(order).getCustomer().isGuest);
    }

    @Test
    public void paxCardSaleRefundAndVoidGoThroughTheTerminal() throws Exception {
        // Port 0 lets the system pick a free port, which port() then reports to the terminal
        // setup.
        try (TerminalStandIn terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP)) {
            DBOrder order = startOrder();
            setUpPaxTerminal(terminal.port());
            // The register module is opened again after the terminal setup, before Charge is
            // pressed.
            openModule(Module.Type.REGISTER, RegisterFragment.class);

            charge("Credit card");
            // The order is reloadable only once the card sale has been saved.
            waitUntil(() -> reload(order) != null, 30);
            DBPayment sale = reload(order).getPayments().get(0);
            assertEquals(PaymentMethod.Type.CreditCard, sale.getPaymentType());
            assertEquals(12.96, sale.paymentAmount, 0.001);
            TransactionInfo saleInfo = sale.getPaymentTransactionInfo();
            assertTrue(saleInfo.mIsSuccessful);
            assertNotNull(saleInfo.mTransactionId);
            assertNotNull(saleInfo.mAuthorizationCode);

            // the ticket's Refund: the register's return is paid back on the terminal
            ticketAction("Refund");
            waitForRegister();
            DBOrder refundOrder = register().getOrder();
            // The refund is charged by hand here, with the register already showing the refund
            // order.
            clickCharge();
            pay("Credit card");
            waitUntil(() -> reload(refundOrder) != null && reload(refundOrder).isFinalized(), 30);
            DBPayment refund = reload(refundOrder).getPayments().get(0);
            // The cast makes assertEquals compare the two ids as objects.
            assertEquals((Object) DBPayment.PaymentStatus.REFUNDED.id, refund.paymentStatusId);
            // A refund is saved as a negative amount of the same size as the sale, −12.96.
            assertEquals(-12.96, refund.paymentAmount, 0.001);
            assertTrue(refund.getPaymentTransactionInfo().mIsSuccessful);
            assertEquals(saleInfo.mTransactionId, terminal.originalReference(refund.getPaymentTransactionInfo().mTransactionId));

            // no screen voids a card payment: the card page is shown with the sale as the payment to void
            final List<Object> results = new ArrayList<>();
            // Each outcome, a finished or cancelled payment or an error text, is recorded in
            // results, so the wait below ends on whichever comes first.
            PaymentMethodPageFragment.EventListener listener = new PaymentMethodPageFragment.EventListener() {
                public void onTipsReceived(double tipAmount) { }
                public void onPaymentMethodPageFinishedPayment(DBPayment payment, boolean allPaymentsCompleted) { results.add(payment); }
                public void onPaymentMethodPageCancelledPayment(DBPayment payment) { results.add(payment); }
                public void onPaymentMethodPagePaymentError(String errorMessage) { results.add(errorMessage); }
                public void onPaymentMethodPagePaymentRetry() { }
                public void onPaymentMethodPageCompletedPayments() { }
            };
            showCardPage(reload(order), 12.96, sale, true, listener);
            waitUntil(() -> !results.isEmpty(), 30);
            // Identity check: the page hands back the very payment object it was given to void.
            assertTrue(results.get(0) == sale);
        }
    }

    @Test
    public void giftCardAndHouseAccountArePaidThroughTheWebService() throws Exception {
        DBOrder order = startOrder();
        charge("Gift card");
        payOnPage("4000 1234 1234 1234");
        waitUntil(() -> reload(order) != null, 30);
        DBPayment giftCardPayment = reload(order).getPayments().get(0);
        assertEquals(12.96, giftCardPayment.paymentAmount, 0.001);
        // The asserted balance plus the 12.96 charge comes to 50.00.
        assertTrue(giftCardPayment.externalTransactionData.contains("\"balance\":37.04"));

        // a wrong house account PIN is refused on the page, the right one pays
        DBOrder second = startSecondOrder();
        charge("House account");
        payOnPage("9999");
        // A wrong PIN keeps the page open and shows the error text instead of paying.
        waitUntil(() -> paymentPage().mErrorTextView.getVisibility() == android.view.View.VISIBLE, 30);
        assertTrue(paymentPage().mErrorTextView.getText().toString().endsWith("Wrong account PIN"));
        payOnPage("1234");
        // the account holds $10: the rest is asked for, and paid by cash
        waitUntil(() -> second.getPayments().size() == 1, 30);
        // Cash pays what the house account didn't cover: 12.96 − 10.00 = 2.96.
        pay("Cash");
        List<DBPayment> payments = reload(second).getPayments();
        assertEquals(PaymentMethod.Type.GiftCard, payments.get(0).getPaymentType());
        assertEquals(10, payments.get(0).paymentAmount, 0.001);
        assertEquals(2.96, payments.get(1).paymentAmount, 0.001);
    }

    private DBOrder startSecondOrder() {
        // Calls the base class directly, skipping the override that opens the register again and
        // asserts a single item.
        return super.startOrder();
    }

    private BaseProcessingPaymentFragment paymentPage() {
        // The page in the register's detail container must be a processing page, or the cast
        // fails.
        return (BaseProcessingPaymentFragment) activity().getFragmentManager().findFragmentById(R.id.register_detail_container);
    }

    /** Types the code on the shown payment page and presses its action button. */
    private void payOnPage(String code) {
        BaseProcessingPaymentFragment page = paymentPage();
        // The code is set as text, so the page's own checks run when the button is pressed.
        page.mCodeEditText.setText(code);
        page.mActionButton.performClick();
        idle();
    }

    private void showCardPage(DBOrder order, double amount, DBPayment originalPayment, boolean isVoid,
                              PaymentMethodPageFragment.EventListener listener) {
        // The void flag is set on the payment before the page gets it, so the page treats the
        // payment as one to void.
        originalPayment.setIsVoid(isVoid);
        PinPadPaymentFragment page = new PinPadPaymentFragment();
        page.setPaymentMethod(PaymentMethod.getPaymentMethodWithId(PaymentMethod.CREDITCARD_ID));
        page.setOrder(order);
        // A negative amount marks a refund; 12.96 here is not one.
        page.setIsRefund(amount < 0);
        page.setRequestedPaymentAmount(amount);
        page.setOriginalPayment(originalPayment);
        page.setListener(listener);
        activity().getFragmentManager().beginTransaction().add(R.id.register_detail_container, page).commit();
        // Idling runs the committed transaction, so the page is attached before the caller waits
        // for results.
        idle();
    }
}
