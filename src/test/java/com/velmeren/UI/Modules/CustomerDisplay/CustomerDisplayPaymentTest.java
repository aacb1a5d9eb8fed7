/*
 * Runs sales on a register app beside a logged-in customer display, and checks what the display
 * shows and sends back while payment is taken. Each test logs in the display, starts the register
 * and changes one setting. It then runs sale, which adds one product, takes the customer from a
 * phone typed on the display, charges, and pays with the named method.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.Detail.TipSettingsFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/** The customer display while the register takes payment: the tip, the paid sale's amount, the receipt page. */
public class CustomerDisplayPaymentTest extends CustomerDisplayTestBase {

    /** The seed with tips on, and a tip prompt for cash that the customer display takes. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("tipsEnabled", true);
        seed.add("locations/payments/settings", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"paymentMethodId\": 1, \"promptForTips\": true}]"));
        seed.add("v1/location/poledisplays", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"isEnabled\": true, \"promptForTips\": true}]"));
        return write(seed);
    }

    /** The register's Settings › Features page. */
    private SettingsSubPageFragment features() {
        SettingsFragment settings = (SettingsFragment) openModule(Module.Type.SETTINGS, SettingsFragment.class);
        return openSettingsPage(settings, activity().getString(R.string.app_name_settings));
    }

    /** A shampoo on the register for the customer whose phone the display takes, paid with the method. */
    private DBOrder sale(String phone, String methodName) {
        openModule(Module.Type.REGISTER, RegisterFragment.class);
        addProduct(1);
        // The display's customer field must be laid out before the numpad can be opened from it.
        waitForView(R.id.customer_name_text_view);
        enterPhoneOnDisplay(phone);
        waitUntil(() -> !register().getOrder().getCustomer().isGuest, 20);   // a new order starts with the guest customer
        // The order is held before charging, so the caller keeps this sale's order even if the
        // register holds another order after payment.
        DBOrder order = register().getOrder();
        clickCharge();
        View skip = shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Skip");
        // shownText gives null when the dialog has no Skip button, so a sale without it goes
        // straight to payment.
        if (skip != null) {
            skip.performClick();   // no cash drawer, asked at the first sale
            idle();
        }
        pay(methodName);
        return order;
    }

    @Test
    public void tipPickedOnTheDisplayIsAddedToThePayment() throws Exception {
        logInDisplay();
        startRegisterApp();
        features().getView().findViewById(R.id.customize_tips_layout).performClick();
        idle();
        TipSettingsFragment levels = find(TipSettingsFragment.class);
        setItem(levels, R.id.tip_level_1_item, 15.0);
        levels.getNavigationItem().getRightButton().performClick();
        idle();

        DBOrder order = sale("5185550111", "Cash");
        waitForText("15%");
        ((View) shownText(mDisplay, "15%").getParent()).performClick();
        idle();
        // The payment is recorded after the tip is picked and not at once, so the test polls the
        // held order.
        waitUntil(() -> !order.getPayments().isEmpty(), 20);
        // 1.8 is 15% of 12.00, while 15% of the 12.96 total would be 1.944, so the tip level
        // applies to the amount without the 0.96 difference.
        assertEquals(1.8, order.getPayments().get(0).getTipAmount(), 0.001);
    }

    @Test
    public void paidSaleWithTheReceiptScreenSkippedShowsTheAmountPaid() throws Exception {
        logInDisplay();
        startRegisterApp();
        // With the receipt page skipped, the display goes straight to the paid summary checked
        // below.
        setItem(features(), R.id.skip_receipt_screen, true);
        sale("5185550111", "Check");
        waitForText("Check : $12.96");
        waitForText("Total $12.96 + tip $0.00");
    }

    @Test
    public void receiptPageShowsEachSalesOwnCustomersPhone() throws Exception {
        logInDisplay();
        startRegisterApp();
        sale("5185550111", "Check");
        waitForView(R.id.no_receipt_button);
        // The 10-digit phone is masked to six asterisks and its last four digits.
        assertEquals("******0111", ((TextView) shown(mDisplay, R.id.phone_input_edit_text)).getText().toString());
        // Dismissing the receipt page lets the second sale take a new phone on the display.
        displayClick(R.id.no_receipt_button);

        sale("5185550112", "Check");
        waitForView(R.id.no_receipt_button);
        // The second receipt shows 0112 and not the first sale's 0111, so the masked phone follows
        // each sale's own customer.
        assertEquals("******0112", ((TextView) shown(mDisplay, R.id.phone_input_edit_text)).getText().toString());
    }
}
