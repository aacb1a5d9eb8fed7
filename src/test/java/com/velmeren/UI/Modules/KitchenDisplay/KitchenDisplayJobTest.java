/*
 * Runs the register and the kitchen display roles one after the other in one app process,
 * switching roles by logging out and changing the APP_CONFIG setting before the next login. The
 * display server and client are reached through getInstance, and the test expects their link to
 * outlast each logout, so an order sent while acting as the register is waiting when the kitchen
 * display logs back in. The choose helper drives whichever list dialog or popup the register's
 * menus open.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import android.app.AlertDialog;
import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.KitchenDisplay.KitchenDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Orders.TicketsMasterFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The register puts its KitchenDisplayServer on a free port on its settings page; the app as a kitchen display finds it
 * by its local search (on 127.0.0.x) and links to it (in the same process), and the register's page shows it linked;
 * then, as the register, an order held and resumed is sent to the kitchen from its details; then, as the kitchen
 * display again, the order's ticket shows and a tap bumps it.
 */
public class KitchenDisplayJobTest extends RegisterTestBase {

    /** The seed's company as a food business, which has kitchen displays. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        // Only the first location is changed; the rest of the seed stays as the base class builds
        // it.
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("businessCategoryId", 28);
        return write(seed);
    }

    @Override
    public void stopApp() {
        // The client is disconnected and the server stopped before the base class stops the app,
        // so this test's link and listening port are not left to the next test.
        KitchenDisplayClient.getInstance().disconnect();
        KitchenDisplayServer.getInstance().stop();
        super.stopApp();
    }

    private Fragment kitchenDisplayPage() {
        Module module = Module.getModuleByType(Module.Type.KITCHEN_DISPLAY);
        // Null until the kitchen display module is registered, which happens only after a login
        // with the kitchen display config.
        return module == null ? null : module.getModulePageFragment();
    }

    private void logInAsKitchenDisplay() {
        // The config is set before logIn so that the login builds the kitchen display's modules
        // and not the register's.
        Settings.putString("APP_CONFIG", "kitchenDisplay");
        logIn(OWNER_EMAIL, OWNER_PIN);
        // Waits, with a limit of 60, until the page is attached and has its view, because callers
        // read views from it straight away; the null check comes first because the module may not
        // exist yet.
        waitUntil(() -> kitchenDisplayPage() != null && kitchenDisplayPage().isAdded()
                && kitchenDisplayPage().getView() != null, 60);
    }

    /** Taps the item in the shown list dialog or popup. */
    private void choose(String item) {
        // A list dialog counts only while it is showing, so a dismissed earlier dialog is not
        // matched.
        ListView list = ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() : null;
        // With no list dialog showing, the menu is taken to be a popup, and the latest popup must
        // then exist.
        if (list == null) {
            ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
            for (int i = 0; i < popup.getListView().getAdapter().getCount(); i++) {
                // Items are matched by their toString, and the first match wins; if nothing
                // matches, nothing is clicked and the test fails later on.
                if (item.equals(popup.getListView().getAdapter().getItem(i).toString())) {
                    popup.performItemClick(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < list.getCount(); i++) {
                if (item.equals(list.getItemAtPosition(i).toString())) {
                    // The row view is built from the adapter so the click carries a real view, as
                    // a tap on the list would.
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    break;
                }
            }
        }
        // Lets the click's dialogs and fragment changes run before the caller looks at the screen.
        idle();
    }

    @Test
    public void orderSentFromTheRegistersOrderDetailsShowsOnTheKitchenDisplay() throws Exception {
        putDisplayServerOnAFreePort(R.string.kitchen_display_server_settings);

        logInAsKitchenDisplay();
        // Both sides must report the link: the client connected and the server holding at least
        // one connection.
        waitUntil(() -> KitchenDisplayClient.getInstance().isConnected()
                && !KitchenDisplayServer.getInstance().getConnections().isEmpty(), 20);
        // Logging out switches roles without restarting the process, so the link made above stays
        // in place.
        activity().logout();
        idle();

        Settings.putString("APP_CONFIG", "register");
        openRegister();
        TextViewFormItem linked = openSettingsPage(R.string.kitchen_display_server_settings).getView().findViewById(R.id.display_server_devices_item);
        // The settings page lists the linked display by its address; the loopback address shows
        // the kitchen display was found in this same process.
        assertEquals("127.0.0.1", linked.getValue());
        openModule(Module.Type.REGISTER, RegisterFragment.class);
        startOrder();
        // Holding the order takes it off the register so it can be resumed from the Orders list.
        click(R.id.hold_button);
        openModule(Module.Type.ORDERS, TicketsMasterFragment.class);
        ListView tickets = view(R.id.list_view);
        // Row 0 is the held order, the only ticket at this point.
        tickets.performItemClick(null, 0, 0);
        idle();
        click(R.id.resume_order_button);
        // The order is sent to the kitchen only once it is back on the register and saved.
        waitUntil(() -> moduleFragment() instanceof RegisterFragment && register().getOrder().isSaved(), 10);
        click(R.id.order_options_button);
        // Preview receipt is what opens OrderDetailsDialog, whose menu has the kitchen action.
        choose("Preview receipt");
        ViewGroup menuButton = find(OrderDetailsDialog.class).getDialog().findViewById(R.id.navigation_right_container);
        // The menu button is the first child of the dialog's right navigation container.
        menuButton.getChildAt(0).performClick();
        idle();
        // The action is picked by the enum's toString, the same text the menu shows.
        choose(OrderDetailsDialog.OrderAction.SendToKitchen.toString());

        activity().logout();
        idle();
        logInAsKitchenDisplay();
        GridView orders = kitchenDisplayPage().getView().findViewById(R.id.orders_grid_view);
        // The ticket may arrive over the socket after login, so the grid is polled until it holds
        // exactly one order.
        waitUntil(() -> orders.getAdapter().getCount() == 1, 10);
        // The ticket's text is the failure message, and it must name the ordered shampoo.
        assertTrue(orders.getAdapter().getItem(0).toString(), orders.getAdapter().getItem(0).toString().contains("Shampoo"));
        // Tapping the ticket bumps it, which empties the grid.
        orders.performItemClick(null, 0, 0);
        idle();
        assertEquals(0, orders.getAdapter().getCount());
    }
}
