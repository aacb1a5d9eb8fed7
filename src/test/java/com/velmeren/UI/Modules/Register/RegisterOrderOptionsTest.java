/*
 * Exercises the register's order options popup and the pages it opens, against a seed with
 * delivery, store pickup, tips, two tip levels, a cash tip prompt and the Receipts field.
 * chooseOrderOption opens the popup, checks the option by its label and returns the detail
 * container's current page cast to the expected class. deliverToElmSt builds on it: it fills in a
 * delivery, waits for the server's dates and the $4.50 fee, and saves. Tests check the register's
 * order object directly, and reload it from the database after payment.
 */
package com.velmeren.UI.Modules.Register;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Detail.CustomerDetailFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.OrderItemListFragment;
import com.velmeren.UI.Modules.Register.Subpages.Shipping.ShippingContainerFragment;
import com.velmeren.UI.Modules.Register.Subpages.Tips.TipsContainerFragment;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Tips.TipsPopupFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The register's order options (shipping, tips, receipt preview), the tip prompt, and a customer's order items. */
public class RegisterOrderOptionsTest extends RegisterTestBase {

    /** The seed with delivery, store pickup and tips on, 15%/20% tip levels, a tip prompt for cash, and the receipts tab. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("enableDelivery", true);
        location.addProperty("enableStorePickup", true);
        location.addProperty("countriesToShip", "1");
        location.addProperty("tipsEnabled", true);
        JsonObject tipSettings = JsonParser.parseString("{\"id\": 1, \"companyId\": 1}").getAsJsonObject();
        // The tip levels are a JSON string inside the settings object, not a nested array, so they
        // are stored with addProperty.
        tipSettings.addProperty("tipLevels", "[{\"isPercentage\": true, \"value\": 15}, {\"isPercentage\": true, \"value\": 20}]");
        // The settings object is wrapped in a one-element array as the response of
        // location/tipSettings.
        seed.add("location/tipSettings", JsonParser.parseString("[" + tipSettings + "]"));
        // Turns on promptForTips for payment method id 1, which the tip test expects the Cash
        // tender to trigger.
        seed.add("locations/payments/settings", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"paymentMethodId\": 1, \"promptForTips\": true}]"));
        JsonArray fields = seed.getAsJsonArray("locations/formcustomization/settings");
        // The new field setting takes the next id after the existing ones, so ids stay unique.
        fields.add(JsonParser.parseString("{\"id\": " + (fields.size() + 1) + ", \"companyId\": 1, \"entity\": 0,"
                + " \"fieldSettingDescriptorId\": 18, \"name\": \"Receipts\", \"show\": true}"));
        return write(seed);
    }

    private RegisterDetailContainerFragment detailPages() {
        return find(RegisterDetailContainerFragment.class);
    }

    /** Taps the order options button and the option; returns the register page it opens. */
    private <T> T chooseOrderOption(String name, Class<T> pageClass) {
        click(R.id.order_options_button);
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        List<String> names = new ArrayList<>();
        // Labels are collected so that a missing option fails with the full list in its message.
        for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
            names.add(popup.getListView().getAdapter().getItem(i).toString());
        }
        assertTrue(name + " not in " + names, names.contains(name));
        popup.performItemClick(names.indexOf(name));
        idle();
        // A null class skips the cast and returns null, for options such as Preview receipt that
        // open no detail page.
        return pageClass == null ? null : pageClass.cast(detailPages().getCurrentSubPage());
    }

    /** Shipping in the order options: delivery to 5 Elm St on the first date the server offers, with its fee; saved. */
    private ShippingContainerFragment deliverToElmSt() {
        ShippingContainerFragment shipping = chooseOrderOption("Shipping", ShippingContainerFragment.class);
        View form = shipping.getView();
        choose((OptionFormItem) form.findViewById(R.id.shipping_option_item), Shipping.Type.Deliver);
        type(form, R.id.address1_item, "5 Elm St");
        type(form, R.id.city_item, "Albany");
        type(form, R.id.zip_item, "12207");
        // the date's list is asked from the server when touched; a date picked asks for the fee
        OptionFormItem date = form.findViewById(R.id.shipping_date_item);
        date.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // The dates arrive later, so the helper waits up to 20 for at least one before picking the
        // first.
        waitUntil(() -> !date.getOptionModels().isEmpty(), 20);
        choose(date, date.getOptionModels().get(0));
        TextViewFormItem fee = form.findViewById(R.id.shipping_fee);
        // The $4.50 fee showing means the fee request for the picked date has returned.
        waitUntil(() -> "$4.50".equals(fee.getValue()), 20);
        // The right navigation button saves the shipping page.
        clickNavigationButton(shipping, R.id.navigation_right_container);
        idle();
        return shipping;
    }

    @Test
    public void deliveryToAnAddressGetsItsDateAndFeeAndIsCheckedAtCheckout() {
        openRegister();
        DBOrder order = startOrder();
        deliverToElmSt();
        assertEquals(Shipping.Type.Deliver, order.getShippingOption());
        assertEquals("5 Elm St", order.getShippingInfo().address);
        // The shipping name comes from the order's customer, Ada.
        assertEquals("Ada", order.getShippingInfo().firstName);
        assertNotNull(order.shippingDate);
        assertEquals(4.5, order.getDeliveryFeeItem().price, 0.001);
        assertEquals(12.96 + 4.5 * 1.04, order.total, 0.001); // the fee takes the default tax

        // the page opened again and saved without picking a date: the order keeps its date
        java.sql.Date date = order.shippingDate;
        ShippingContainerFragment shipping = chooseOrderOption("Shipping", ShippingContainerFragment.class);
        clickNavigationButton(shipping, R.id.navigation_right_container);
        idle();
        assertEquals(date, order.shippingDate);
        // processingStartDate has also been set by now.
        assertNotNull(order.processingStartDate);

        // Charge: the server confirms the delivery time and fee, then the order is paid
        clickCharge();
        pay("Check");
        DBOrder saved = reload(order);
        assertTrue(saved.isFinalized());
        assertEquals(Shipping.Type.Deliver, saved.getShippingOption());
        // The reloaded order keeps the zip, so the shipping info was saved with the order.
        assertEquals("12207", saved.getShippingInfo().zip);
    }

    @Test
    public void tipsAreSetPerSalesPersonOrAskedForAtPayment() {
        openRegister();
        DBOrder order = startOrder();
        TipsContainerFragment tips = chooseOrderOption("Tips", TipsContainerFragment.class);
        ((FinancialFormItem) tips.getView().findViewById(2)).setValue(3.0); // Sam's tip
        clickNavigationButton(tips, R.id.navigation_right_container);
        idle();
        // The tip is stored against employee 2, the id of the form field set above.
        assertEquals(Integer.valueOf(2), order.getTips().get(0).employeeId);
        // getCustomerTotal adds the $3 tip to the $12.96 total.
        assertEquals(12.96 + 3.0, order.getCustomerTotal(), 0.001);

        // paid by cash with its tip; the next order's cash payment asks for one: 15% of the $12 subtotal
        clickCharge();
        pay("Cash");
        // The cash payment covers the total plus the tip: 12.96 + 3.00 = 15.96.
        assertEquals(15.96, reload(order).getPayments().get(0).paymentAmount, 0.001);
        assertEquals(3.0, reload(order).getTipAmount(), 0.001);
        DBOrder second = startOrder();
        clickCharge();
        pay("Cash");
        // The cash payment on the second order brings up the tip prompt with the seed's levels.
        TipsPopupFragment prompt = find(TipsPopupFragment.class);
        ViewGroup levels = prompt.getView().findViewById(R.id.tips_layout);
        for (int i = 0; i < levels.getChildCount(); i++) {
            // Each level is matched by its shown title, and the one reading 15% is clicked.
            if ("15%".contentEquals(((TextView) levels.getChildAt(i).findViewById(R.id.tip_title)).getText())) {
                levels.getChildAt(i).performClick();
            }
        }
        idle();
        // The chosen tip is recorded as the first payment's tip amount, not as a payment of its
        // own.
        assertEquals(1.8, second.getPayments().get(0).getTipAmount(), 0.001);
        // the cash taken was the order's $12.96: the tip is asked for next
        pay("Cash");
        // The second Cash payment takes the $1.80 tip.
        assertEquals(1.8, reload(second).getPayments().get(1).paymentAmount, 0.001);
    }

    @Test
    public void customersOrderItemsBuyAgainAndTheOrdersDetailsShow() {
        openRegister();
        DBOrder paid = startOrder();
        clickCharge();
        pay("Check");
        assertTrue(reload(paid).isFinalized());

        // the next order's customer: her details' order items list the shampoo bought; Buy again puts it on this order
        pickAda();
        click(R.id.customer_button);
        CustomerDetailFragment details = find(CustomerDetailFragment.class);
        ((TabLayout) details.getView().findViewById(R.id.customer_detail_tab_layout)).getTabAt(2).select();
        idle();
        ListView list = find(details.getChildFragmentManager(), OrderItemListFragment.class).getView().findViewById(R.id.orderItemListView);
        // Header and footer rows are subtracted, so exactly one real item row is expected.
        waitUntil(() -> list.getAdapter() != null
                && list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 1, 10);
        // The position equal to getHeaderViewsCount is the first real row.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertTrue(((TextView) row.findViewById(R.id.order_item_info)).getText().toString().startsWith("SHAMPOO"));
        row.findViewById(R.id.buyAgainButton).performClick();
        idle();
        DBOrder order = register().getOrder();
        // Buy again puts the item on a new order, not on the paid one.
        assertNotSame(paid, order);
        assertEquals("Shampoo", order.getItems().get(0).getProductService().name);

        // the order's details: its line and total
        chooseOrderOption("Preview receipt", null);
        ViewGroup lines = find(OrderDetailsDialog.class).getDialog().findViewById(R.id.order_items_container);
        // The preview shows one line totalling $12.96.
        assertEquals(1, lines.getChildCount());
        assertEquals("$12.96", ((TextView) lines.getChildAt(0).findViewById(R.id.total_text_view)).getText().toString());
    }

    @Test
    public void deliveryWithoutAnAddressIsRefusedAndAPassedDateIsAskedForAgain() {
        openRegister();
        DBOrder order = startOrder();
        ShippingContainerFragment shipping = chooseOrderOption("Shipping", ShippingContainerFragment.class);
        choose((OptionFormItem) shipping.getView().findViewById(R.id.shipping_option_item), Shipping.Type.Deliver);
        clickNavigationButton(shipping, R.id.navigation_right_container);
        idle();
        // Saving Deliver with no address is refused, so the order keeps Shipping.Type.None.
        assertEquals(Shipping.Type.None, order.getShippingOption());
        clickNavigationButton(shipping, R.id.navigation_left_container);
        idle();
        // The left button leaves the shipping page.
        assertNotSame(shipping, detailPages().getCurrentSubPage());

        // an order delivered on the page and kept since yesterday: Charge finds its date gone and asks again
        shipping = deliverToElmSt();
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // 10:00 on the previous day is in the past whatever time the test runs.
        yesterday.set(Calendar.HOUR_OF_DAY, 10);
        order.setShippingDates(new java.sql.Date(yesterday.getTimeInMillis()), null, null);   // the day that passed
        clickCharge();
        // Charge clears the passed date, and the test waits up to 20 for that.
        waitUntil(() -> order.shippingDate == null, 20);
        idle();
        // The same shipping page is shown again so a new date can be picked, and the Deliver
        // choice is kept.
        assertSame(shipping, detailPages().getCurrentSubPage());
        assertEquals(Shipping.Type.Deliver, order.getShippingOption());
    }
}
