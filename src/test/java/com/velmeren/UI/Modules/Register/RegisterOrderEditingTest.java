/*
 * Checks order editing in the register against a seed that adds a hair dye with a required Shade
 * attribute, two discounts, PIN-guarded discounting and a second employee. Tests reach the
 * inventory through search. It opens the first category if the category strip shows, types the
 * text, and advances the main looper past the search delay before reading the item grid. Totals
 * are read from the order total view; 8% tax on the $12 shampoo gives the $12.96 base that each
 * discount is measured from. The customer test also waits for the created customer to reach the
 * web service at a short sync.
 */
package com.velmeren.UI.Modules.Register;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.RegisterCustomersListContainerFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The register's order editing: typed inventory search, an item with attributes, a discount, the order's customer. */
public class RegisterOrderEditingTest extends AppTestBase {

    /**
     * The seed with smart shelves on (a category's products to tap), a hair dye whose shade must be given, a 10% discount
     * and a $5 one given once per customer, a manual discount tile and no stacking of discounts;
     * the second employee may use the register (permission 68) but not give discounts, for which a manager's PIN is asked.
     */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        // Hair dye is id 5 in category 1, priced $20, with Shade as a required attribute, so the
        // register asks for it before adding the item.
        seed.getAsJsonArray("catalog/products").add(JsonParser.parseString("{\"id\": 5, \"companyId\": 1, \"categoryId\": 1,"
                + " \"name\": \"Hair dye\", \"sku\": \"DYE-1\", \"price\": 20.0, \"quickCheckout\": true, \"taxCategoryId\": 1,"
                + " \"attributeNames\": \"Shade\", \"hasRequiredAttributes\": true, \"isActive\": true, \"isDeleted\": false}"));
        // Gives the second employee the permission string "68". The discount test logs in as this
        // employee.
        seed.getAsJsonArray("employees").get(1).getAsJsonObject().addProperty("permissions", "68");
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("enablePinCode", true);
        location.addProperty("enableSimpleDiscount", true);
        location.addProperty("allowDiscountStacking", false);
        JsonArray discounts = new JsonArray();
        // Ten off has amount 10 with amountType 2. The tests' $11.66 total is 12 × 0.9 × 1.08
        // rounded, so it acts as 10% of the subtotal.
        discounts.add(JsonParser.parseString("{\"id\": 1, \"companyId\": 1, \"discountName\": \"Ten off\", \"amount\": 10,"
                + " \"amountType\": 2, \"discountType\": 1, \"availableOnRegister\": true, \"isDeleted\": false}"));
        // Welcome is $5 with amountType 1 and a per-customer limit of one use, which makes the
        // register refuse it on a guest order.
        discounts.add(JsonParser.parseString("{\"id\": 2, \"companyId\": 1, \"discountName\": \"Welcome\", \"amount\": 5,"
                + " \"amountType\": 1, \"discountType\": 1, \"availableOnRegister\": true, \"discountLimitationType\": 2,"
                + " \"discountLimitation\": 1, \"isDeleted\": false}"));
        // Installs both discounts as the response of pos/discounts.
        seed.add("pos/discounts", discounts);
        return write(seed);
    }

    private DBOrder order() {
        // The current module fragment is cast to RegisterFragment, so this helper works only while
        // the register is the module shown.
        return ((RegisterFragment) moduleFragment()).getOrder();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        // Clicks the row through the list's own listener, passing the child view (null if that row
        // is not laid out) and its adapter id.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Opens the hair care category (unless its items show) and types the text into its search field, waiting out the search delay. */
    private AdapterView<?> search(String text) {
        View inventory = view(R.id.inventory_container);
        // A visible category strip means no category is open yet. Tapping its first entry opens
        // the items and their search field.
        if (shown(inventory, R.id.twoWayView) != null) {
            clickItem((AdapterView<?>) shown(inventory, R.id.twoWayView), 0);
            idle();
        }
        ((TextView) shown(inventory, R.id.searchEditText)).setText(text);
        // Advances the paused main looper by 400 ms so the delayed search runs before the grid is
        // read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        return (AdapterView<?>) shown(inventory, R.id.inventoryItemsGrid);
    }

    private void clickText(String text) {
        clickText(activity().getWindow().getDecorView(), text);
    }

    @Test
    public void typedTextNarrowsTheInventoryToThePickedItem() {
        logInAndSync();
        // An empty search lists both products in category 1: the shampoo and the seeded hair dye.
        assertEquals(2, search("").getAdapter().getCount());
        // the sort tabs show their icon codes as icons
        CharSequence sortTab = ((SegmentedControlFormItem) view(R.id.sort_options_item)).getTabLayout().getTabAt(0).getText();
        assertFalse(sortTab.toString().contains("{fa-"));
        AdapterView<?> items = search("sham");
        assertEquals(1, items.getAdapter().getCount());
        clickItem(items, 0);
        idle();
        assertEquals("Shampoo", order().getItems().get(0).getProductService().name);
        // One shampoo at $12 plus tax gives $12.96.
        assertEquals("$12.96", text(R.id.order_total_text_view));
    }

    @Test
    public void itemWithRequiredAttributesJoinsTheOrderOnceTheyAreGiven() {
        logInAndSync();
        AdapterView<?> items = search("dye");
        clickItem(items, 0);
        idle();
        // Tapping the dye opens its attributes instead of adding it to the order.
        assertEquals(0, order().getItems().size());
        clickText("Save");
        // Save with Shade left empty is refused, and the order stays empty.
        assertEquals(0, order().getItems().size());
        View attributesItem = view(R.id.new_product_modifiers_item);
        // Tapping the row's title expands it to show the attribute fields.
        attributesItem.findViewById(R.id.title_value_container).performClick();
        idle();
        ViewGroup attributes = attributesItem.findViewById(R.id.attributes_container);
        assertEquals("Shade", ((TextView) attributes.getChildAt(0).findViewById(R.id.attribute_name)).getText().toString());
        ((TextView) attributes.getChildAt(0).findViewById(R.id.attribute_value)).setText("Auburn");
        clickText("Save");
        DBOrderItem dye = order().getItems().get(0);
        assertEquals("Shade: Auburn", dye.getAttributes());
        // $21.60 is the $20 dye with the same 8% tax.
        assertEquals("$21.60", text(R.id.order_total_text_view));
    }

    @Test
    public void discountPickedInThePopupComesOffTheOrder() {
        logInAndSync();
        clickItem(search("sham"), 0);
        idle();
        click(R.id.discount_button);
        // The first tile is Ten off.
        clickItem(view(R.id.discountsGridView), 0);
        idle();
        click(R.id.done_button);
        assertEquals(1, order().getAppliedDiscounts().size());
        assertEquals("Ten off", order().getAppliedDiscounts().get(0).discountName);
        // 10% off the $12 leaves $10.80, and 10.80 × 1.08 = 11.664, shown as $11.66.
        assertEquals("$11.66", text(R.id.order_total_text_view));
    }

    @Test
    public void manualDiscountTappedAgainComesOffTheOrder() {
        logInAndSync();
        clickItem(search("sham"), 0);
        idle();
        click(R.id.discount_button);
        AdapterView<?> discounts = view(R.id.discountsGridView);
        View done = view(R.id.done_button);
        int manual = discounts.getAdapter().getCount() - 1;   // "Manual discount" ends the list
        clickItem(discounts, manual);
        idle();
        // Keys 2, 0, 0. The $10.80 asserted below equals (12 − 2) × 1.08, so the entry comes off
        // as $2.00 before tax.
        for (int digit : new int[]{R.id.numpad_button_2, R.id.numpad_button_0, R.id.numpad_button_0}) {
            click(digit);
        }
        // click looks the Done button up now, after the manual tile was tapped, while done holds
        // the one found before. Both are pressed, in that order.
        click(R.id.done_button);
        done.performClick();
        idle();
        assertEquals("$10.80", text(R.id.order_total_text_view));

        // tapped again in the popup it is taken off: its tile no longer shows as picked, and Done restores the total
        click(R.id.discount_button);
        // The popup is opened again, so the grid and Done are looked up again rather than reused.
        discounts = view(R.id.discountsGridView);
        done = view(R.id.done_button);
        clickItem(discounts, manual);
        idle();
        // isActivated on the tile's child view is how a picked tile is detected.
        assertFalse("Manual discount still picked", discounts.getChildAt(manual).isActivated());
        done.performClick();
        idle();
        assertEquals(0, order().getAppliedDiscounts().size());
        assertEquals("$12.96", text(R.id.order_total_text_view));
    }

    @Test
    public void discountNeedsAManagersPinAndALimitedOneACustomer() {
        // Logs in as the second employee, who may use the register but not give discounts, so
        // every Done below asks for a manager's PIN.
        logIn("sam@example.com", "2222");
        // Waits up to 60 for the register to be the added module fragment, in place of
        // logInAndSync.
        waitUntil(() -> moduleFragment() instanceof RegisterFragment && moduleFragment().isAdded(), 60);
        clickItem(search("sham"), 0);
        idle();
        click(R.id.discount_button);
        AdapterView<?> discounts = view(R.id.discountsGridView);
        View done = view(R.id.done_button);

        // "Welcome" (listed second) counts its uses per customer: with the PIN given it still needs one
        clickItem(discounts, 1);
        idle();
        done.performClick();
        idle();
        enterPin("1111");
        // The PIN is accepted, but Welcome is still refused because the order's customer is a
        // guest, so nothing is applied.
        assertEquals("These discounts need a customer: Welcome", dialogMessage());
        assertEquals(0, order().getAppliedDiscounts().size());

        // Unpicks Welcome and picks Ten off, so only one discount is chosen.
        clickItem(discounts, 1);
        clickItem(discounts, 0);
        idle();
        done.performClick();
        idle();
        enterPin("2222");
        // 2222 is the employee's own PIN, not a manager's. The discount stays off, and a PIN
        // dialog shows again for the next try.
        assertEquals(0, order().getAppliedDiscounts().size());
        enterPin("1111");
        assertEquals("Ten off", order().getAppliedDiscounts().get(0).discountName);
        assertEquals("$11.66", text(R.id.order_total_text_view));
    }

    /** Keys the PIN on the showing PIN dialog's numpad and presses enter. */
    private void enterPin(String pin) {
        // The latest dialog must be the discount PIN prompt, checked by its message before any key
        // is pressed.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Enter a manager's PIN code to change discount.",
                ((TextView) dialog.findViewById(R.id.pincode_message_text_view)).getText().toString());
        int[] digits = {R.id.numpad_button_0, R.id.numpad_button_1, R.id.numpad_button_2, R.id.numpad_button_3, R.id.numpad_button_4,
                R.id.numpad_button_5, R.id.numpad_button_6, R.id.numpad_button_7, R.id.numpad_button_8, R.id.numpad_button_9};
        for (char digit : pin.toCharArray()) {
            // digit - '0' turns the character into an index into the button ids, which are listed
            // in numeric order. The PIN must therefore hold only the digits 0 to 9, because any
            // other character falls outside the array.
            dialog.findViewById(digits[digit - '0']).performClick();
        }
        dialog.findViewById(R.id.numpad_button_enter).performClick();
        idle();
    }

    private static String dialogMessage() {
        // Reads the platform message view of the latest dialog, where an AlertDialog shows its
        // message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void customerIsCreatedFromTheRegisterOrPickedFromItsList() {
        logInAndSync();
        // A new order starts with a guest customer.
        assertTrue(order().getCustomer().isGuest);
        click(R.id.customer_button);
        // The customer list lives in the register's detail container. Its navigation's top page is
        // the list, whose right button opens the new-customer form.
        RegisterDetailContainerFragment detail = (RegisterDetailContainerFragment) moduleFragment().getFragmentManager()
                .findFragmentById(R.id.register_detail_container);
        NavigationFragment navigation = ((RegisterCustomersListContainerFragment) detail.getCurrentSubPage()).getNavigationFragment();
        navigation.getTopFragment().getNavigationItem().getRightButton().performClick();
        idle();
        ICFragment form = navigation.getTopFragment();
        // the back office's form settings (the seed's) show the customer's fields with their names; an empty form is refused
        for (Object[] field : new Object[][]{{R.id.first_name, "First name"}, {R.id.last_name, "Last name"},
                {R.id.customer_code, "Customer code"}, {R.id.cell_phone, "Cell phone"}, {R.id.email, "Email"}}) {
            TitleValueFormItem<?> item = form.getView().findViewById((Integer) field[0]);
            assertTrue((String) field[1], item.isShown());
            assertEquals(field[1], item.getTitle());
        }
        form.getNavigationItem().getRightButton().performClick();
        idle();
        // The empty form is refused: it stays on top and the order keeps its guest.
        assertSame(form, navigation.getTopFragment());
        assertTrue(order().getCustomer().isGuest);
        fill(form, R.id.first_name, "Grace");
        fill(form, R.id.last_name, "Hopper");
        fill(form, R.id.cell_phone, "5185550177");
        form.getNavigationItem().getRightButton().performClick();
        // Saving may finish later, so the test waits up to 20 for the order's customer to stop
        // being a guest.
        waitUntil(() -> !order().getCustomer().isGuest, 20);
        assertEquals("Grace Hopper", order().getCustomer().getFullName());
        assertEquals("Grace Hopper", text(R.id.customer_button));

        // the new customer's details close onto the list, where another customer is picked
        navigation.getTopFragment().getNavigationItem().getLeftButton().performClick();
        idle();
        ListView customers = view(R.id.register_customers_placeholder).findViewById(R.id.listView);
        for (int i = 0; i < customers.getCount(); i++) {
            // Rows are built through the adapter rather than read from the list's children, so
            // rows not laid out are found too. Every row titled Ada Lovelace is clicked.
            TextView title = customers.getAdapter().getView(i, null, customers).findViewById(R.id.customer_title);
            if (title != null && "Ada Lovelace".contentEquals(title.getText())) {
                customers.performItemClick(null, i, customers.getItemIdAtPosition(i));
            }
        }
        idle();
        // The picked customer is the one with id 1.
        assertEquals(Integer.valueOf(1), order().getCustomer().id);
        assertEquals("Ada Lovelace", text(R.id.customer_button));

        // the new customer reaches the web service at the short sync
        runShortSync(() -> standInHas("v1/customers", "firstName", "Grace") && standInHas("v1/customers", "cellPhone", "5185550177"));
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(ICFragment form, int id, T value) {
        ((FormItem<T>) form.getView().findViewById(id)).setValue(value);
    }
}
