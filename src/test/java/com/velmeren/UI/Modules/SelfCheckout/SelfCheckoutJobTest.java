/*
 * Runs the self-checkout module from item pick to finished sale with a PAX card terminal. The seed
 * switches self checkout and card payments on, and the test flips APP_CONFIG, logs in and points
 * the app at a TerminalStandIn on a free TCP port. Each step waits for the next checkout page in
 * the module's child fragments, taps it, and then checks the single stored order for a finalized
 * card payment. selfCheckoutSeed is public and static so that other tests can build the same seed.
 */
package com.velmeren.UI.Modules.SelfCheckout;

import android.app.Fragment;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingFinalizeFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingLoyaltyFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPaymentMethodsFragment;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.junit.Test;

import java.nio.file.Path;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The self checkout: an item picked on the inventory page, paid by card on the pin pad, the finish page, the next order. */
public class SelfCheckoutJobTest extends AppTestBase {

    @Override
    protected Path seedFile() throws Exception {
        // Delegates to the static builder so the seed this test uses is the same one other tests
        // can reach.
        return selfCheckoutSeed();
    }

    /** The seed with self checkout on, card payments on a PAX pin pad. */
    public static Path selfCheckoutSeed() throws Exception {
        // Edits the common seed in place: location 0 gets the self-checkout flag and an encrypted
        // merchant id, and a self-checkout record with card payments enabled is added.
        JsonObject seed = seed();
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("enableSelfCheckout", true);
        // The merchant id is stored encrypted, so it is AES-256 encrypted and Base64 encoded here
        // with the same key string the other job tests use.
        location.addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64("PX:TSYS", "YOUR_MERCHANT_ID_DECRYPTION_KEY"));
        seed.add("location/selfcheckouts", JsonParser.parseString("[{id:1,companyId:1,enableCreditCard:true,isDeleted:false}]"));
        return write(seed);
    }

    /** The page of the type once the self checkout shows it. */
    private <T extends Fragment> T shown(Fragment page, Class<T> type) {
        // Polls until a page of the requested type is among the module's child fragments, then
        // looks it up once more to return it, because the lambda cannot hand back what it found.
        waitUntil(() -> find(page.getChildFragmentManager(), type) != null, 30);
        return find(page.getChildFragmentManager(), type);
    }

    private void tap(View view) {
        // View.performClick returns true only when a click listener was attached and ran, so a tap
        // on an inert view fails the test instead of passing silently.
        assertTrue(view.performClick());
        idle();
    }

    @Test
    public void saleIsPaidByCardAndFinished() throws Exception {
        // Port 0 lets the terminal bind any free port, which is then read back with port() for the
        // pin pad setup; try-with-resources closes the terminal even when an assertion fails.
        try (TerminalStandIn terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP)) {
            Settings.putString("APP_CONFIG", "selfCheckout");
            logInAndSync();
            setUpPaxTerminal(terminal.port());
            Fragment page = openModule(Module.Type.SELF_CHECKOUT, SelfCheckoutFragment.class);

            InventoryItemsFragment items = shown(page, InventoryItemsFragment.class);
            GridView grid = items.getView().findViewById(R.id.inventoryItemsGrid);
            // The grid fills asynchronously after the sync, so the scan below waits until the
            // adapter exists and has at least one row.
            waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20);
            int shampoo = -1;
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                Cursor product = (Cursor) grid.getItemAtPosition(i);
                // Each row is a Cursor positioned at that item, so the name column is read per
                // position; if several rows are named Shampoo, the last one's index is kept.
                shampoo = "Shampoo".equals(product.getString(product.getColumnIndex("name"))) ? i : shampoo;
            }
            // Selects the item by position and id through the grid's item-click path; no row view
            // is needed, so null is passed.
            grid.performItemClick(null, shampoo, shampoo);
            idle();
            // The right navigation button on the inventory page moves the sale on to checkout.
            tap(items.getNavigationItem().getRightButton());

            tap(shown(page, SelfOrderingLoyaltyFragment.class).getView().findViewById(R.id.skip_button));
            tap(shownText(shown(page, SelfOrderingPaymentMethodsFragment.class).getView(), "Credit card"));
            SelfOrderingFinalizeFragment finish = shown(page, SelfOrderingFinalizeFragment.class);
            // executeSingle returns the first DBOrder row; the test expects the checkout to have
            // stored exactly this one order.
            DBOrder order = new Select().from(DBOrder.class).executeSingle();
            assertTrue(order.isFinalized());
            assertEquals(PaymentMethod.Type.CreditCard, order.getPayments().get(0).getPaymentType());
            // 12.96 is a price of 12.00 plus 8%, the two 4% taxes that the Orders ticket lists for
            // Shampoo.
            assertEquals(12.96, order.getPayments().get(0).paymentAmount, 0.001);

            tap(finish.getView().findViewById(R.id.close_button));
            // After close, no checkout fragment is left under the module, which means the kiosk is
            // ready for the next order.
            assertNull(find(page.getChildFragmentManager(), SelfOrderingCheckoutFragment.class));
        }
    }
}
