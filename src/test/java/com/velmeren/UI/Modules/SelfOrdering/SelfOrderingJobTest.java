/*
 * Drives the self-ordering kiosk from its welcome page to a paid, stored order, against a PAX
 * TerminalStandIn over TCP. The seed turns on self checkout, a lunch menu with one product and one
 * self-ordering order type, and it picks restaurant or retail from the running test's name. Page
 * lookups search the module's fragment tree recursively and wait until a page shows. Taps, tile
 * presses, numpad entry and checkout are built from small helpers. Both tests end by asserting the
 * one stored order was paid by card for 12.96.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingFinalizeFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingLoyaltyFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingPaymentMethodsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingTableNumberFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.SelfOrderingShoppingCartFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Retail.RetailMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelectOrderTypeFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.List;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the self-ordering kiosk from its welcome page to a paid, stored order. */
public class SelfOrderingJobTest extends AppTestBase {

    /**
     * JUnit fills this rule with the current test method's name, and seedFile reads it to pick the
     * business type. This relies on the rule having recorded the name by the time seedFile runs.
     */
    @Rule
    public final TestName test = new TestName();

    /** The seed as a quick-service restaurant (a store for the retail test) with the kiosk on, a PAX merchant, a lunch menu
     *  and a dine-in order type for the kiosk. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        // A test whose name starts with "retail" gets a Retail location and the other test gets a
        // quick-service restaurant; for example "retailKiosk..." gives Retail and "kioskOrder..."
        // gives QuickServiceRestaurant.
        location.addProperty("businessCategoryId", test.getMethodName().startsWith("retail")
                ? DBCompany.BusinessType.Retail.getTypeId() : DBCompany.BusinessType.QuickServiceRestaurant.getTypeId());
        location.addProperty("enableSelfCheckout", true);
        location.addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64("PX:TSYS", "YOUR_MERCHANT_ID_DECRYPTION_KEY"));
        // Only the first order type is made available to the kiosk, so it is the one the
        // order-type page can offer.
        seed.getAsJsonArray("common/orderTypes").get(0).getAsJsonObject().addProperty("isAvailableForSelfOrdering", true);
        seed.add("location/selfcheckouts", JsonParser.parseString("[{id:1,companyId:1,enableCreditCard:true,isDeleted:false}]"));
        // One active menu with one menu product at 12.00, which with 8% tax gives the 12.96
        // asserted in assertPaidByCard.
        seed.add("catalog/menus", JsonParser.parseString("[{id:1,companyId:1,menuName:'Lunch',displayOrder:1,isActive:true,isDeleted:false}]"));
        seed.add("catalog/menu/products", JsonParser.parseString(
                "[{id:1,companyId:1,menuId:1,productId:1,name:'Shampoo',price:12.0,isDeleted:false}]"));
        return write(seed);
    }

    /** The info popup's self-ordering button opens the kiosk. */
    private void openKiosk() {
        click(R.id.info_button);
        // The info button opens a popup window, and the latest popup Robolectric recorded for the
        // application holds the self-ordering button.
        tap(shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.self_ordering_button));
    }

    private Module kiosk() {
        // The module is looked up by type on every call, so each page lookup goes through its
        // current page fragment.
        return Module.getModuleByType(Module.Type.SELF_ORDERING);
    }

    /** The kiosk's page of the class, once it shows. */
    private <T extends Fragment> T page(final Class<T> type) {
        // Waits up to 30 for the page to be added, visible and inflated anywhere under the kiosk,
        // then looks it up once more to return it.
        waitUntil(() -> find(kiosk().getModulePageFragment(), type) != null, 30);
        return find(kiosk().getModulePageFragment(), type);
    }

    /**
     * Depth-first search of child fragment managers. A match must be added, not hidden and have a
     * view, so pages that were replaced or hidden are skipped. Every child is still searched
     * recursively, whether or not it matches. It returns null when nothing qualifies.
     */
    private static <T extends Fragment> T find(Fragment parent, Class<T> type) {
        for (Fragment child : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(child) && child.isAdded() && !child.isHidden() && child.getView() != null) {
                return type.cast(child);
            }
            T found = find(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void tap(View view) {
        // View.performClick is true only if a listener ran, so tapping a view that has no click
        // handling fails here.
        assertTrue(view.performClick());
        idle();
    }

    /** Lays the menu out on a 1280x800 screen and taps the product's tile. */
    private void tapTile(Fragment menu, String name) {
        // The menu's tiles are laid out only after a measure and layout pass, so the view is
        // measured exactly at 1280x800 before the product's text is looked up.
        menu.getView().measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.getView().layout(0, 0, 1280, 800);
        View tile = shownText(menu.getView(), name);
        // The found view holds the product's text and may not be clickable itself, so the walk
        // climbs parents until it reaches the clickable tile that owns the click listener.
        while (!tile.isClickable()) {
            tile = (View) tile.getParent();
        }
        tap(tile);
    }

    /** Puts the product in the cart from its details page and checks the cart out. */
    private void addAndCheckOut(Fragment menu, String name) {
        // The tile opens the product details page. The quantity row is checked by its title before
        // the item is added, then the cart is opened from the menu's item-count container and
        // checked out.
        tapTile(menu, name);
        View details = page(BaseProductDetailsFragment.class).getView();
        assertEquals(activity().getString(R.string.title_quantity),
                ((TitleValueFormItem<?>) details.findViewById(R.id.product_quantity)).getTitle());
        tap(details.findViewById(R.id.add_to_cart_button));
        tap(menu.getView().findViewById(R.id.order_items_count_container));
        tap(page(SelfOrderingShoppingCartFragment.class).getView().findViewById(R.id.check_out_button));
    }

    private void typeOnNumpad(Fragment page, String digits) {
        for (char digit : digits.toCharArray()) {
            // Button ids are resolved by name at run time. For example, "12" taps numpad_button_1
            // and then numpad_button_2, and enter is tapped after the last digit.
            tap(page.getView().findViewById(activity().getResources().getIdentifier("numpad_button_" + digit, "id", activity().getPackageName())));
        }
        tap(page.getView().findViewById(R.id.numpad_button_enter));
    }

    private void assertPaidByCard(DBOrder order) {
        assertTrue(order.isFinalized());
        List<DBPayment> payments = order.getPayments();
        // Exactly one payment is expected, a successful credit card transaction of 12.96 (12.00
        // plus 8% tax), on a finalized order.
        assertEquals(1, payments.size());
        assertEquals(PaymentMethod.Type.CreditCard, payments.get(0).getPaymentType());
        assertEquals(12.96, payments.get(0).paymentAmount, 0.001);
        assertTrue(payments.get(0).getPaymentTransactionInfo().mIsSuccessful);
    }

    @Test
    public void kioskOrderIsPaidOnThePinPadAndStoredWithItsTableNumber() throws Exception {
        try (TerminalStandIn terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP)) {
            // the first sync learns the business type; the menus and order types come with the next login's sync
            logInAndSync();
            activity().logout();
            idle();
            logInAndSync();
            // Points the app's PAX pin pad setup at the terminal's port; this must happen before
            // the card is tapped on the payment page.
            setUpPaxTerminal(terminal.port());
            // the features page turns on the order reference prompt: the kiosk asks for the table number
            setItem(openSettingsPage(R.string.app_name_settings), R.id.enable_order_reference_prompt_form_item, true);
            openKiosk();
            // Tapping anywhere on the welcome page's view starts an order.
            tap(page(SelfOrderingWelcomeFragment.class).getView());
            tap(shownText(page(SelectOrderTypeFragment.class).getView(), "Dine in"));
            addAndCheckOut(page(RestaurantMenuFragment.class), "Shampoo");
            tap(page(SelfOrderingLoyaltyFragment.class).getView().findViewById(R.id.skip_button));
            tap(shownText(page(SelfOrderingPaymentMethodsFragment.class).getView(), "Credit card"));
            // Enters table number 12 and confirms. The finish page title ends with " 12", and the
            // number is stored as the order reference "12".
            typeOnNumpad(page(SelfOrderingTableNumberFragment.class), "12");

            SelfOrderingFinalizeFragment finish = page(SelfOrderingFinalizeFragment.class);
            assertTrue(((TextView) finish.getView().findViewById(R.id.page_title_text_view)).getText().toString().endsWith(" 12"));
            DBOrder order = new Select().from(DBOrder.class).executeSingle();
            assertPaidByCard(order);
            assertEquals("12", order.getOrderReference());
            assertEquals("Dine in", order.getOrderType().orderTypeName);

            // done: the kiosk leaves the checkout and starts the next order
            tap(finish.getView().findViewById(R.id.close_button));
            // Closing the finish page removes the checkout fragment, and the kiosk's next page is
            // the order-type page again.
            assertNull(find(kiosk().getModulePageFragment(), SelfOrderingCheckoutFragment.class));
            page(SelectOrderTypeFragment.class);
        }
    }

    @Test
    public void retailKioskRefusesAnEmptyCartAndKeepsTheLoyaltyCustomer() throws Exception {
        try (TerminalStandIn terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP)) {
            // Only one login is needed here because this test makes no use of the order types; the
            // retail path skips them.
            logInAndSync();
            setUpPaxTerminal(terminal.port());
            // two columns on the kiosk's menu: one step down from three on Settings' features page
            tap(openSettingsPage(R.string.app_name_settings).getView().findViewById(R.id.self_ordering_menu_columns)
                    .findViewById(R.id.stepper_minus_button));

            // a store skips the order types: its products, searched on the menu, in the features' columns
            openKiosk();
            // For a retail location, the welcome tap leads straight to the retail menu with no
            // order-type page in between.
            tap(page(SelfOrderingWelcomeFragment.class).getView());
            RetailMenuFragment menu = page(RetailMenuFragment.class);
            ((TextView) menu.getView().findViewById(R.id.search_edit_text)).setText("sham");
            ViewGroup menuView = (ViewGroup) menu.getView();
            // The product grid is taken as the last child of the menu's root view, and the search
            // text "sham" narrows it to the single seeded product.
            RecyclerView products = (RecyclerView) menuView.getChildAt(menuView.getChildCount() - 1);
            assertEquals(1, products.getAdapter().getItemCount());
            assertEquals(2, ((GridLayoutManager) products.getLayoutManager()).getSpanCount());

            tap(menu.getView().findViewById(R.id.order_items_count_container));
            View cart = page(SelfOrderingShoppingCartFragment.class).getView();
            tap(cart.findViewById(R.id.check_out_button));
            // Checking out an empty cart shows the empty-order toast and never adds the checkout
            // fragment.
            assertEquals(activity().getString(R.string.empty_order_warning), ShadowToast.getTextOfLatestToast());
            assertNull(find(kiosk().getModulePageFragment(), SelfOrderingCheckoutFragment.class));
            tap(cart.findViewById(R.id.close_button));

            // Shampoo opened again from the cart, given two quantities and closed, stays one
            tapTile(menu, "Shampoo");
            tap(page(BaseProductDetailsFragment.class).getView().findViewById(R.id.add_to_cart_button));
            tap(menu.getView().findViewById(R.id.order_items_count_container));
            // Opens the product's details again by its tile in the cart, which is also laid out at
            // 1280x800 before the tap.
            tapTile(page(SelfOrderingShoppingCartFragment.class), "Shampoo");
            View details = page(BaseProductDetailsFragment.class).getView();
            // Each pass taps the quantity row, which brings up a numpad page, and then enters a
            // value; 3 and then 5 are typed. The details page is then closed without adding, and
            // the order still pays 12.96, so the quantity stays one.
            for (String quantity : new String[]{"3", "5"}) {
                tap(details.findViewById(R.id.product_quantity));
                typeOnNumpad(page(NumpadFragment.class), quantity);
            }
            tap(details.findViewById(R.id.close_button));
            tap(page(SelfOrderingShoppingCartFragment.class).getView().findViewById(R.id.check_out_button));

            // Ada's phone finds her on the loyalty page; without a table-number prompt the paid order is stored at once
            typeOnNumpad(page(SelfOrderingLoyaltyFragment.class), "5185550111");
            tap(shownText(page(SelfOrderingPaymentMethodsFragment.class).getView(), "Credit card"));
            page(SelfOrderingFinalizeFragment.class);
            DBOrder order = new Select().from(DBOrder.class).executeSingle();
            assertPaidByCard(order);
            assertEquals("Ada", order.getCustomer().firstName);
        }
    }
}
