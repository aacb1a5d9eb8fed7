package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.android.material.tabs.TabLayout;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.Subpages.TicketDetailsFragment;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CashRegisterPopup;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/** The register with its drawer open and an order for Ada; Charge and the payment method list; Orders' newest ticket; a restaurant's login; a display server's port; a default printer. */
public abstract class RegisterTestBase extends AppTestBase {

    protected RegisterFragment register() {
        return (RegisterFragment) moduleFragment();
    }

    /** Logs in and opens the drawer as the first sale does (Charge, OK on the prompt, Done); cancels and clears that sale. */
    protected void openRegister() {
        logInAndSync();
        orderForAda();
        clickCharge();
        doneButton(openDrawerFromPrompt()).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        click(R.id.clear_button);
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Yes");
    }

    /** A restaurant's login: the first sync learns the business type; the menus and tables come with the next login's sync. */
    protected void logInAsRestaurant() {
        logInAndSync();
        activity().logout();
        idle();
        logInAndSync();
    }

    /** The Orders module with its newest ticket shown. */
    protected TicketDetailsFragment openNewestTicket() {
        openModule(Module.Type.ORDERS, TicketsMasterFragment.class);
        ListView tickets = view(R.id.list_view);
        tickets.performItemClick(null, 0, 0);
        idle();
        return find(TicketDetailsFragment.class);
    }

    protected void waitForRegister() {
        waitUntil(() -> shownFragment() instanceof RegisterFragment && register().getView() != null, 10);
    }

    /** OK on the "no cash drawer is open" prompt; the cash register's popup once it has opened the drawer. */
    protected CashRegisterPopup openDrawerFromPrompt() {
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");
        final CashRegisterPopup popup = find(CashRegisterPopup.class);
        waitUntil(() -> DBCashRegister.getActiveCashRegister() != null && doneButton(popup).isEnabled(), 30);
        return popup;
    }

    protected static android.view.View doneButton(CashRegisterPopup popup) {
        return ((android.view.ViewGroup) popup.getView().findViewById(R.id.navigation_right_container)).getChildAt(0);
    }

    /**
     * Puts a product ($12 shampoo, $30 haircut; 8% tax) on the register's order as a scanner does: the Products tab,
     * a category when none is open, the product's code in its search field and Enter.
     */
    protected void addProduct(int productId) {
        DBProductService product = new Select().from(DBProductService.class).where("id = ?", productId).executeSingle();
        String products = activity().getString(R.string.register_subpage_inventory);
        TabLayout tabs = view(R.id.sectionTabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if (products.contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).view.performClick();
                idle();
            }
        }
        final ViewGroup inventory = view(R.id.inventory_container);
        if (shown(inventory, R.id.searchEditText) == null) {
            final String category = new Select().from(DBCategory.class).where("id = ?", product.categoryId).<DBCategory>executeSingle().name;
            waitUntil(() -> shown(inventory, R.id.twoWayView) != null && shownText(shown(inventory, R.id.twoWayView), category) != null, 20);
            AdapterView<?> categories = (AdapterView<?>) shown(inventory, R.id.twoWayView);
            View item = shownText(categories, category);
            int position = categories.getPositionForView(item);
            categories.performItemClick(item, position, categories.getItemIdAtPosition(position));
            idle();
        }
        TextView search = (TextView) shown(inventory, R.id.searchEditText);
        search.setText(product.sku);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** A shampoo for Ada, first in the register's customer list. */
    protected DBOrder startOrder() {
        return orderForAda();
    }

    private DBOrder orderForAda() {
        addProduct(1);
        pickAda();
        return register().getOrder();
    }

    /** Taps Ada, first in the register's customer list, for the order. */
    protected void pickAda() {
        ListView customers = view(R.id.register_customers_placeholder).findViewById(R.id.listView);
        customers.performItemClick(customers.getChildAt(0), 0, customers.getItemIdAtPosition(0));
        idle();
    }

    /** Presses Charge once the customer's data (her rewards balance) are loaded. */
    protected void clickCharge() {
        waitUntil(() -> !register().getShoppingCartFragment().hasPendingDataLoadingRequests(), 20);
        click(R.id.charge_button);
    }

    /** Picks the tender in the register's list of payment methods. */
    protected void pay(String methodName) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
            if (methodName.equals(names.get(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No payment method " + methodName + " in " + names);
    }

    protected static DBOrder reload(DBOrder order) {
        return new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
    }

    /** Logs in as the register, puts the display server of the settings page (its title) on a free port, saved, and logs out. */
    protected void putDisplayServerOnAFreePort(int settingsPageTitleId) throws IOException {
        logInAndSync();
        SettingsSubPageFragment page = openSettingsPage(settingsPageTitleId);
        try (ServerSocket free = new ServerSocket(0)) {
            setItem(page, R.id.display_server_port_item, (double) free.getLocalPort());
        }
        page.getNavigationItem().getRightButton().performClick();
        activity().logout();
        idle();
    }

    /** The button in a page's navigation bar (its left or right container). */
    protected static void clickNavigationButton(Fragment page, int containerId) {
        ((android.view.ViewGroup) page.getView().findViewById(containerId)).getChildAt(0).performClick();
    }

    /** Orders' newest ticket: its actions button, then the action by its name (the actions menu is a list as the tenders' is). */
    protected void ticketAction(String actionName) {
        clickNavigationButton(openNewestTicket().getNavigationFragment(), R.id.navigation_right_container);
        idle();
        pay(actionName);
    }
}
