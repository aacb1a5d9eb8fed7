/*
 * Checks that a module page left and opened again still works. The TestName rule lets seedFile
 * pick a restaurant seed for the tables test and the self-checkout seed for every other test. The
 * orders test holds a sale, resumes it from the newest ticket, then moves between Customers and
 * Orders and checks that each page's views are shown again. reopenAfterCancel serves the walk-in
 * and self-checkout tests: it opens a full-screen page, cancels it and opens it again. The tables
 * test seats two tables with the restaurant page in between.
 */
package com.velmeren.UI.Modules;

import android.app.Fragment;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.HostView.HostViewFragment;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Restaurant.RestaurantFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutFragment;
import com.velmeren.UI.Modules.SelfCheckout.SelfCheckoutJobTest;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.Walkin.WalkInJobTest;
import com.velmeren.UI.Modules.Walkin.WalkInModuleFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The app keeps each module page and shows it again: a page left and opened again still works. */
public class ReopenedPagesTest extends RegisterTestBase {
    /**
     * Gives seedFile the running test's name, so one class can use a different seed for each test.
     */
    @Rule
    public final TestName testName = new TestName();

    @Override
    protected Path seedFile() throws Exception {
        // The match is exact, so a renamed tables test would get the self-checkout seed, which has
        // no restaurant tables.
        return testName.getMethodName().equals("tablesAreSeatedAndTheMenuShownOnEachVisit")
                ? RestaurantJobsTest.restaurantSeed() : SelfCheckoutJobTest.selfCheckoutSeed();
    }

    @Test
    public void ordersAndCustomersWorkOnEachVisit() {
        openRegister();
        // openRegister has already opened the drawer and cleared its own sale, so this order
        // starts on an empty register.
        DBOrder order = startOrder();
        click(R.id.hold_button);
        // Hold moved the order onto a ticket, so the newest ticket is this order, and resuming it
        // must bring the register back.
        openNewestTicket();
        click(R.id.resume_order_button);
        waitForRegister();
        // Compared by mobileId, so the resumed order may be another object for the same row.
        assertEquals(order.mobileId, register().getOrder().mobileId);
        // Leaving for Customers means the next openNewestTicket shows the Orders page again.
        openModule(Module.Type.CUSTOMERS, CustomersFragment.class);

        TicketDetailsFragment details = openNewestTicket();
        TextView title = details.getNavigationFragment().getView().findViewById(R.id.navigation_title);
        assertTrue(title.isShown());
        // The navigation bar must show the details page's own title.
        assertEquals(details.getNavigationItem().getTitle(), title.getText());
        Fragment customers = openModule(Module.Type.CUSTOMERS, CustomersFragment.class);
        assertTrue(customers.getView().findViewById(R.id.listView).isShown());
    }

    /** Logs in with the app's setup, opens the full-screen page from the menu, closes it with Cancel and opens it again. */
    private Fragment reopenAfterCancel(String appConfig, Module.Type type, Class<? extends Fragment> pageClass) {
        // Set before login so that the login picks up this app setup.
        Settings.putString("APP_CONFIG", appConfig);
        logIn(OWNER_EMAIL, OWNER_PIN);
        waitUntil(() -> activity().findViewById(R.id.module_menu).getVisibility() == View.VISIBLE, 60);
        openModule(type, pageClass);
        // Closing with Cancel leaves the page that openModule then opens a second time.
        click(R.id.module_dialog_close_button);
        return openModule(type, pageClass);
    }

    @Test
    public void walkInShowsItsFormAfterCancel() {
        Fragment page = reopenAfterCancel("walkin", Module.Type.WALK_IN, WalkInModuleFragment.class);
        ICFragment customers = WalkInJobTest.top(page);
        assertTrue(customers.getView().isShown());
        // The right button moves the walk-in on; the page then on top must also be shown.
        customers.getNavigationItem().getRightButton().performClick();
        idle();
        assertTrue(WalkInJobTest.top(page).getView().isShown());
    }

    @Test
    public void selfCheckoutTakesItemsAfterCancel() {
        Fragment page = reopenAfterCancel("selfCheckout", Module.Type.SELF_CHECKOUT, SelfCheckoutFragment.class);
        // The items page loads later inside the reopened page's own child fragments, so the test
        // waits for it there.
        waitUntil(() -> find(page.getChildFragmentManager(), InventoryItemsFragment.class) != null, 30);
        InventoryItemsFragment items = find(page.getChildFragmentManager(), InventoryItemsFragment.class);
        GridView grid = items.getView().findViewById(R.id.inventoryItemsGrid);
        // Tapping position 0 below needs at least one item in the grid.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 20);
        grid.performItemClick(null, 0, 0);
        idle();
        items.getNavigationItem().getRightButton().performClick();
        idle();
        // The right button after an item leads to the checkout page within the same page.
        assertNotNull(find(page.getChildFragmentManager(), SelfOrderingCheckoutFragment.class));
    }

    /** Taps the table, seats the party; the restaurant page opens with the party's order and shows its menu. */
    private void seat(int table, String guest) {
        GridView tables = view(R.id.tables_grid_view);
        // The position in the grid is the table index: 0 is T1 and 1 is T2, as listed in the
        // restaurant seed.
        tables.performItemClick(null, table, table);
        idle();
        type(R.id.guest_name_edit_text, guest);
        click(R.id.open_table_button);
        waitUntil(() -> shownFragment() instanceof RestaurantFragment && shownFragment().getView() != null, 10);
        assertEquals(guest, register().getOrder().partyName);
        ListView menus = register().getView().findViewById(R.id.list_view);
        assertTrue(menus.isShown());
        // The lunch menu must be the checked menu on every visit.
        assertEquals("Lunch", menus.getAdapter().getItem(menus.getCheckedItemPosition()).toString());
    }

    @Test
    public void tablesAreSeatedAndTheMenuShownOnEachVisit() {
        // Table View is the restaurant's first page: T1 tapped, then T2 seated; after the restaurant page, T1 seated
        logInAsRestaurant();
        GridView tables = view(R.id.tables_grid_view);
        // A first tap on T1 before T2 is seated, so the guest form has been opened once already.
        tables.performItemClick(null, 0, 0);
        idle();
        seat(1, "Grace");
        // Returns from the restaurant page to the table view, where T1 is then seated.
        openModule(Module.Type.TABLE_VIEW, HostViewFragment.class);
        seat(0, "Ada");
    }
}
