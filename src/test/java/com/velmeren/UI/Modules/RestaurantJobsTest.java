/*
 * Drives the restaurant menu, order types, voids, sync and the host view against a seed that adds
 * a lunch menu, two tables, a modifier and delivery to the shared seed file. Each test logs in
 * twice through logInAsRestaurant and then opens the restaurant or table view page. Menu tiles are
 * found by laying the view out and searching its tree for their text. Order state is checked both
 * in memory and reloaded from the database, and one test also checks what the server received
 * after a short sync.
 */
package com.velmeren.UI.Modules;

import android.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.DB.Models.Restaurant.DBRestaurantObject;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.HostView.FloorTexturePicker.TextureDialog;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 6: the restaurant menu and the host view (the tickets' tip adjustment: RegisterFromOrdersTest). */
public class RestaurantJobsTest extends RegisterTestBase {

    @Override
    protected Path seedFile() throws Exception {
        // Every test here uses the restaurant seed; ReopenedPagesTest calls restaurantSeed too.
        return restaurantSeed();
    }

    /** The seed as a full-service restaurant with a lunch menu, two tables, a cooking modifier with its options, and delivery. */
    static Path restaurantSeed() throws Exception {
        // The path is relative to the working directory of the test run.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/webservice/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Only the first location gets these changes.
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("businessCategoryId", 31);
        location.addProperty("enableDelivery", true);
        location.addProperty("countriesToShip", "1");
        // Gson parses these lenient literals, with unquoted names and single quotes.
        seed.add("catalog/menus", JsonParser.parseString("[{id:1,companyId:1,menuName:'Lunch',displayOrder:1,isActive:true,isDeleted:false}]"));
        // Product 1 is the same product that addProduct(1) uses, priced at $12.
        seed.add("catalog/menu/products", JsonParser.parseString(
                "[{id:1,companyId:1,menuId:1,productId:1,name:'Shampoo',price:12.0,isDeleted:false}]"));
        // Three comma-separated options; with "None" added first the attributes list has four
        // rows: None 0, Rare 1, Medium 2, Well done 3.
        seed.add("catalog/menu/modifier/options", JsonParser.parseString(
                "[{id:1,companyId:1,name:'Cook',options:'Rare, Medium, Well done',isDeleted:false}]"));
        seed.add("catalog/menu/modifier/sets", JsonParser.parseString(
                "[{id:1,companyId:1,modifierSetName:'Cooking',modifierType:1,displayOrder:1,isDeleted:false}]"));
        seed.add("catalog/menu/modifiers", JsonParser.parseString("[{id:1,companyId:1,modifierSetId:1,"
                + "modifierName:'Temperature',modifierOptionId:1,defaultSelectedQuantity:1,priceType:1,price:0,isDeleted:false}]"));
        // T1 is listed first and T2 second, which are grid positions 0 and 1 in the host view
        // test.
        seed.add("catalog/restaurant/table", JsonParser.parseString(
                "[{id:1,companyId:1,name:'T1',capacity:4,status:1,isDeleted:false},"
                + "{id:2,companyId:1,name:'T2',capacity:2,status:1,isDeleted:false}]"));
        Path file = Files.createTempFile("restaurant-seed", ".json");
        // The temp file is removed when the JVM exits, so it outlives the seeding.
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * The returned page is dropped; callers read shownFragment instead.
     */
    private void activate(Module.Type type, Class<? extends Fragment> pageClass) {
        openModule(type, pageClass);
    }

    /**
     * Depth-first search that collects each TextView whose whole text equals the given text into
     * out, then returns that same list.
     */
    private static List<View> textViews(View view, String text, List<View> out) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            out.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                textViews(((ViewGroup) view).getChildAt(i), text, out);
            }
        }
        return out;
    }

    private static void layOut(View view) {
        // Measures and lays out at exactly 1280x800 so that the recycler and grid have child views
        // to search and click.
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 800);
    }

    /** Taps the menu's item tile. */
    private void tapMenuItem(RestaurantFragment restaurant, String name) {
        RecyclerView grid = restaurant.getView().findViewById(R.id.recycler_view);
        layOut(restaurant.getView());
        // Only the first match is used.
        List<View> tiles = textViews(grid, name, new ArrayList<View>());
        assertTrue("menu item shown", !tiles.isEmpty());
        View tile = tiles.get(0);
        // Climbs from the matched text to the grid's direct child, the tile itself; the text must
        // lie inside the grid.
        while (tile.getParent() != grid) {
            tile = (View) tile.getParent();
        }
        tile.performClick();
        idle();
    }

    /** The item's attributes page shown over the menu. */
    private View itemAttributes(RestaurantFragment restaurant) {
        // The attributes page is the fragment currently in the menu container.
        return restaurant.getChildFragmentManager().findFragmentById(R.id.restaurant_menu_container).getView();
    }

    private void tapOrderItem(int position) {
        ListView cart = view(R.id.order_items_list_view);
        // Clicks with a freshly built row view, and the position serves as the id.
        cart.performItemClick(cart.getAdapter().getView(position, null, cart), position, position);
        idle();
    }

    @Test
    public void menuItemWithAModifierOpensItsAttributesWhoseButtonsActOnTheOrder() {
        logInAsRestaurant();
        activate(Module.Type.RESTAURANT, RestaurantFragment.class);
        RestaurantFragment restaurant = (RestaurantFragment) shownFragment();
        ListView menus = restaurant.getView().findViewById(R.id.list_view);
        assertEquals("Lunch", menus.getAdapter().getItem(menus.getCheckedItemPosition()).toString());

        // the item comes with its modifier, whose options ("None" first) open with its attributes
        tapMenuItem(restaurant, "Shampoo");
        DBOrder order = restaurant.getOrder();
        // The tap adds the item at once, before its attributes are saved.
        assertEquals(1, order.getItems().size());
        DBOrderItem item = order.getItems().get(0);
        ListView options = itemAttributes(restaurant).findViewById(R.id.modifier_options_list_view);
        assertEquals(4, options.getAdapter().getCount());
        // Position 2 is Medium.
        options.performItemClick(null, 2, 2);
        clickText(itemAttributes(restaurant), "Save");
        ListView cart = view(R.id.order_items_list_view);
        View row = cart.getAdapter().getView(0, null, cart);
        // The row reads name, two spaces, then quantity x price.
        assertEquals("Shampoo  1 x $12.00", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Temperature (Medium)", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        // Duplicate copies it with its option; Void takes the copy out and saves the order with the item's option
        tapOrderItem(0);
        click(R.id.duplicate_button);
        // Duplicate appends the copy as the second item.
        assertEquals(2, order.getItems().size());
        tapOrderItem(1);
        DBOrderItem copy = order.getItems().get(1);
        assertEquals("Temperature (Medium)", copy.getMenuModifiersDescription(null));
        click(R.id.void_button);
        assertEquals(1, order.getItems().size());
        // Void removes the copy from the order's list and marks its row deleted.
        assertTrue(copy.isDeleted);
        // The original's modifier row is still live and keeps Medium.
        DBOrderItemMenuModifier saved = new Select().from(DBOrderItemMenuModifier.class)
                .where("orderItemMobileId = ? AND isDeleted = 0", item.mobileId).executeSingle();
        assertEquals("Medium", saved.modifierOptionValue);

        tapOrderItem(0);
        click(R.id.delete_item_button);
        // Delete leaves the order empty.
        assertEquals(0, order.getItems().size());
    }

    private static void touch(OptionFormItem item) {
        // An ACTION_UP touch at 0,0 makes the spinner load its options.
        item.getSpinner().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** A new order with the menu's item (its attributes saved as they open); Hold asks for the order type page. */
    private View holdAskingForOrderType(RestaurantFragment restaurant) {
        tapMenuItem(restaurant, "Shampoo");
        // Save is pressed without a pick, so the defaults are kept.
        clickText(itemAttributes(restaurant), "Save");
        // Hold on an order with no type opens the order type page instead of holding.
        click(R.id.hold_button);
        return view(R.id.order_type_container);
    }

    @Test
    public void restaurantOrderGetsItsTypeOnTheOrderTypePageAndIsSaved() {
        logInAsRestaurant();
        activate(Module.Type.RESTAURANT, RestaurantFragment.class);
        RestaurantFragment restaurant = (RestaurantFragment) shownFragment();

        DBOrder dineIn = restaurant.getOrder();
        View page = holdAskingForOrderType(restaurant);
        // Not yet held while the page is open.
        assertTrue(!dineIn.isOnHold());
        OptionFormItem orderTypes = page.findViewById(R.id.order_type_item);
        choose(orderTypes, DBOrderType.findById(DBOrderType.class, 1));
        ((ViewGroup) page.findViewById(R.id.navigation_right_container)).getChildAt(0).performClick();
        idle();
        // Hold again, now that the type is saved, actually holds.
        click(R.id.hold_button);
        assertTrue(dineIn.isOnHold());
        // Reloaded, so the type is checked as stored.
        assertEquals(Integer.valueOf(1), reload(dineIn).orderTypeId);

        // delivery: its address, then a date and time from the server, which prices the delivery
        DBOrder delivery = restaurant.getOrder();
        page = holdAskingForOrderType(restaurant);
        choose((OptionFormItem) page.findViewById(R.id.order_type_item), DBOrderType.findById(DBOrderType.class, 2));
        // All nine titles must appear once type 2 is chosen.
        for (String title : new String[]{"Order type", "First name", "Last name", "Cell phone", "Address", "City", "Zip code", "State",
                "Delivery fee"}) {
            assertNotNull(title, shownText(page, title + "\u200A"));   // a form title ends with a hair space
        }
        type(page, R.id.first_name, "Ada");
        type(page, R.id.last_name, "Lovelace");
        type(page, R.id.cell_phone, "5550100");
        type(page, R.id.address1_item, "5 Elm St");
        type(page, R.id.city_item, "Albany");
        type(page, R.id.zip_item, "12207");
        OptionFormItem state = page.findViewById(R.id.state_item);
        choose(state, state.getOptionModels().get(0));
        final OptionFormItem date = page.findViewById(R.id.shipping_date_item);
        touch(date);
        // The date options come from the server later, so the test waits until there is at least
        // one.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !date.getOptionModels().isEmpty();
            }
        }, 20);
        choose(date, date.getOptionModels().get(0));
        OptionFormItem time = page.findViewById(R.id.shipping_time_item);
        touch(time);
        // The time options are already there after the touch, with no wait.
        choose(time, time.getOptionModels().get(0));
        final TextViewFormItem fee = page.findViewById(R.id.shipping_fee);
        // The fee comes from the server after the date and time are picked.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "$4.50".equals(fee.getValue());
            }
        }, 20);
        ((ViewGroup) page.findViewById(R.id.navigation_right_container)).getChildAt(0).performClick();
        idle();
        click(R.id.hold_button);
        assertTrue(delivery.isOnHold());
        DBOrder saved = reload(delivery);
        assertEquals(Integer.valueOf(2), saved.orderTypeId);
        assertEquals("5 Elm St", saved.getShippingInfo().address);
        assertNotNull(saved.shippingDate);
        // The $4.50 shown on the page is stored as the delivery fee item's price, 4.5.
        assertEquals(4.5, saved.getDeliveryFeeItem().price, 0.001);
    }

    @Test
    public void pickedOptionsReachTheServerWithTheirOrderItemAtTheShortSync() throws Exception {
        logInAsRestaurant();
        activate(Module.Type.RESTAURANT, RestaurantFragment.class);
        RestaurantFragment restaurant = (RestaurantFragment) shownFragment();
        DBOrder order = restaurant.getOrder();
        tapMenuItem(restaurant, "Shampoo");
        ((ListView) itemAttributes(restaurant).findViewById(R.id.modifier_options_list_view)).performItemClick(null, 2, 2);
        clickText(itemAttributes(restaurant), "Save");
        // Hold opens the order type page; type 1 and the right button save the order before
        // Charge.
        click(R.id.hold_button);
        View page = view(R.id.order_type_container);
        choose((OptionFormItem) page.findViewById(R.id.order_type_item), DBOrderType.findById(DBOrderType.class, 1));
        ((ViewGroup) page.findViewById(R.id.navigation_right_container)).getChildAt(0).performClick();
        idle();
        clickCharge();
        // No drawer is open in this test, so Charge brings up the prompt first.
        doneButton(openDrawerFromPrompt()).performClick();
        idle();
        pay("Cash");
        // The cash payment finalizes the stored order.
        assertTrue(reload(order).isFinalized());

        String itemMobileId = String.valueOf(order.getItems().get(0).mobileId);
        // Runs short syncs until the server holds a modifier with value Medium.
        runShortSync(() -> standInHas("orderItem/modifiers", "modifierOptionValue", "Medium"));
        // That modifier's orderItemId must equal the server id of the order item with the same
        // mobileId.
        assertEquals(standInEntity("orderItems", "mobileId", itemMobileId).get("id"),
                standInEntity("orderItem/modifiers", "modifierOptionValue", "Medium").get("orderItemId"));
    }

    @Test
    public void itemVoidedOnASavedOrderIsStoredAsVoided() {
        logInAsRestaurant();
        activate(Module.Type.RESTAURANT, RestaurantFragment.class);
        RestaurantFragment restaurant = (RestaurantFragment) shownFragment();
        DBOrder order = restaurant.getOrder();
        tapMenuItem(restaurant, "Shampoo");
        clickText(itemAttributes(restaurant), "Save");
        tapOrderItem(0);
        click(R.id.duplicate_button);
        tapOrderItem(1);
        click(R.id.void_button);   // saves the order with its other item
        // After the copy is voided, the original is at index 0.
        DBOrderItem saved = order.getItems().get(0);
        tapOrderItem(0);
        click(R.id.void_button);
        // The stored order has no items, but its row stays, marked deleted.
        assertEquals(0, reload(order).getItems().size());
        assertTrue(new Select().from(DBOrderItem.class).where("mobileId = ?", saved.mobileId).<DBOrderItem>executeSingle().isDeleted);
    }

    @Test
    public void hostViewSeatsGuestsAndChangesTheFloor() {
        logInAsRestaurant();
        activate(Module.Type.TABLE_VIEW, HostViewFragment.class);
        GridView tables = view(R.id.tables_grid_view);
        // The seed's two tables.
        assertEquals(2, tables.getAdapter().getCount());
        tables.performItemClick(null, 0, 0);
        idle();
        assertEquals(View.VISIBLE, view(R.id.assign_guest_container).getVisibility());
        assertEquals("T1", ((TextView) view(R.id.table_name)).getText().toString());
        type(R.id.guest_name_edit_text, "Grace");
        // The later check of the party name shows that the typed name survives this.
        controller.pause().resume();   // the app goes to the background and comes back
        idle();
        RecyclerView covers = view(R.id.covers_recycler_view);
        // Scrolls to cover 1 and lays out so that the "2" cover has a view to click; the first
        // match is used.
        covers.scrollToPosition(1);
        layOut(activity().getWindow().getDecorView());
        textViews(covers, "2", new ArrayList<View>()).get(0).performClick();
        click(R.id.open_table_button);

        // The table is found by name, and its orderMobileId links it to the party's order.
        DBRestaurantObject table = new Select().from(DBRestaurantObject.class).where("name = ?", "T1").executeSingle();
        assertEquals(DBRestaurantObject.Status.Occupied, table.getStatus());
        DBOrder order = com.velmeren.isskit.DB.SyncableEntity.findByMobileId(DBOrder.class, table.orderMobileId);
        assertEquals("Grace", order.partyName);
        assertEquals(2, (int) order.partySize);

        activate(Module.Type.TABLE_VIEW, HostViewFragment.class);
        ((GridView) view(R.id.tables_grid_view)).performItemClick(null, 1, 1);   // the free T2: no name from the last party
        idle();
        assertEquals("T2", ((TextView) view(R.id.table_name)).getText().toString());
        assertEquals("", ((TextView) view(R.id.guest_name_edit_text)).getText().toString());
        click(R.id.cancel_button);
        click(R.id.floor_texture_button);
        // The dialog is found by its fragment tag.
        TextureDialog dialog = (TextureDialog) activity().getFragmentManager().findFragmentByTag("textureDialog");
        GridView textures = dialog.getView().findViewById(R.id.images_grid);
        layOut(dialog.getView());
        // The third texture, position 2, is expected to be the carpet.
        textures.performItemClick(textures.getChildAt(2), 2, 2);
        dialog.getTextureFragment().getNavigationItem().getRightButton().performClick();
        idle();
        // The default 0 applies when nothing was saved, so the assertion fails then.
        assertEquals(R.drawable.host_view_floor_texture_carpet, Settings.getInt("HOST_VIEW_FLOOR_TEXTURE", 0));
    }
}
