/*
 * Drives the Orders module against sales made at the register: the first sale's drawer prompt,
 * resuming a held order, refunding, emailing a receipt, paying a balance and adjusting a tip. Each
 * test starts an order, reaches its ticket through openNewestTicket or ticketAction, and checks
 * the reloaded DBOrder afterwards. The seed turns on pay later for both the location and its first
 * customer, which the balance tests need for the Pay later tender.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.TipAdjustment.TipAdjustmentDialog;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CashRegisterPopup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The cash drawer opened by the day's first sale; Resume, Refund, Pay and Adjust tip in the Orders module. */
public class RegisterFromOrdersTest extends RegisterTestBase {

    /** The seed with pay later for Ada. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("payLaterEnabled", true);
        seed.getAsJsonArray("v1/customers").get(0).getAsJsonObject().addProperty("isPayLaterEnabled", true);
        return write(seed);
    }

    /** Opens a module from the menu on the left. */
    private void openModule(Module.Type type) {
        final Module module = Module.getModuleByType(type);
        ListView menu = activity().findViewById(R.id.module_list);
        // Every adapter row is compared by identity with the module object, and each match is
        // clicked. The wait then holds until the module's page fragment is attached and has a
        // view, with 10 as the wait limit.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == module) {
                menu.performItemClick(null, i, i);
            }
        }
        waitUntil(() -> module.getModulePageFragment().isAdded() && module.getModulePageFragment().getView() != null, 10);
    }

    @Test
    public void firstSaleOpensDrawerWithStartUpCash() {
        logInAndSync();
        DBOrder order = startOrder();
        clickCharge();
        CashRegisterPopup popup = openDrawerFromPrompt();
        assertNotNull(shownText(popup.getView(), "$100.00"));
        // Closes the drawer popup before paying. The $100.00 asserted above is the start-up cash
        // the drawer then records.
        doneButton(popup).performClick();
        idle();
        pay("Cash");

        DBCashRegister drawer = DBCashRegister.getActiveCashRegister();
        assertEquals(100, drawer.startUpCash, 0.001);
        assertEquals(drawer.mobileId, reload(order).cashRegisterMobileId);
    }

    @Test
    public void heldSaleIsResumedFromOrdersAndPaid() {
        openRegister();
        DBOrder order = startOrder();
        click(R.id.hold_button);
        // Hold leaves the saved order on hold, which is the state Orders resumes from.
        assertTrue(reload(order).isOnHold());

        openModule(Module.Type.ORDERS);
        ListView tickets = view(R.id.list_view);
        tickets.performItemClick(null, -1, -1);
        idle();
        openNewestTicket();
        click(R.id.resume_order_button);
        waitForRegister();
        // Resume loads the same order back into the register, matched by mobileId, with its hold
        // cleared.
        assertEquals(order.mobileId, register().getOrder().mobileId);
        assertFalse(register().getOrder().isOnHold());

        clickCharge();
        pay("Cash");
        DBOrder paid = reload(order);
        assertTrue(paid.isFinalized());
        assertFalse(paid.isOnHold());
    }

    @Test
    public void paidTicketIsRefundedFromOrders() {
        openRegister();
        DBOrder order = startOrder();
        clickCharge();
        pay("Cash");

        TicketDetailsFragment details = openNewestTicket();
        // The ticket's right navigation button opens its actions dialog, recognised by its Text
        // receipt row.
        clickNavigationButton(details.getNavigationFragment(), R.id.navigation_right_container);
        idle();
        assertNotNull(shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Text receipt"));
        pay("Refund");   // the actions menu is a list as the tenders' is
        waitForRegister();
        DBOrder refund = register().getOrder();
        assertTrue(refund.isReturn);
        // The refund is a new return order that points back to the sold one.
        assertEquals(order.mobileId, refund.previousOrderMobileId);

        clickCharge();
        pay("Cash");
        DBOrder saved = reload(refund);
        assertTrue(saved.isFinalized());
        // The refund's cash payment is the sale's $12.96 negated.
        assertEquals(-12.96, saved.getPayments().get(0).paymentAmount, 0.001);
    }

    @Test
    public void emailedReceiptReachesTheServerAtTheShortSync() throws Exception {
        openRegister();
        startOrder();
        clickCharge();
        pay("Cash");

        ticketAction("Email receipt");
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), EditText.class).setText("buyer@example.com");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Passes only once the order/emails entry carrying this address is found after a short
        // sync.
        runShortSync(() -> standInHas("order/emails", "toEmail", "buyer@example.com"));
    }

    @Test
    public void ticketWithBalanceIsPaidFromOrders() {
        openRegister();
        DBOrder order = startOrder();
        clickCharge();
        pay("Pay later");
        // Nothing was paid, so the whole $12.96 total remains as balance.
        assertEquals(12.96, reload(order).balance, 0.001);

        openNewestTicket();
        click(R.id.pay_button);
        waitForRegister();
        pay("Cash");
        // Paying through the ticket's Pay button brings the balance to zero.
        assertEquals(0, reload(order).balance, 0.001);
    }

    @Test
    public void ticketWithBalanceGetsItsTipAdjustedFromOrders() {
        openRegister();
        DBOrder order = startOrder();
        clickCharge();
        pay("Pay later");
        // Tip adjustment is switched on in settings only after the sale, and before the ticket's
        // action is used.
        setItem(openSettingsPage(R.string.app_name_settings), R.id.enable_tip_adjust_item, true);

        // the ticket's Adjust tip: a negative tip is refused, a tip is added to the total
        ticketAction("Adjust tip");
        android.app.Dialog tipDialog = find(TipAdjustmentDialog.class).getDialog();
        TextView amount = tipDialog.findViewById(R.id.amount_edit_text);
        amount.setText("-1");
        tipDialog.findViewById(R.id.done_button).performClick();
        idle();
        // The -1 tip is refused, so the total stays at $12.96.
        assertEquals(12.96, reload(order).total, 0.001);
        amount.setText("7.50");
        tipDialog.findViewById(R.id.done_button).performClick();
        idle();
        DBOrder saved = reload(order);
        assertEquals(7.5, saved.tips, 0.001);
        // 20.46 is the $12.96 total plus the $7.50 tip, so the tip is added after tax.
        assertEquals(20.46, saved.total, 0.001);
        assertTrue(saved.isTipAdjusted);
    }
}
