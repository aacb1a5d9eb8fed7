/*
 * Drives the app through its screens as a user would, on the extended customers seed, to check
 * when local changes reach the server and server changes reach the device. Helpers open a module
 * from the side menu, set an item on the Features settings page, ring up a cash sale and add a
 * customer note. The first test sets a sync period, makes a sale and a note, and puts a booking on
 * the server through standIn. It checks that nothing has crossed yet, then advances the main
 * looper's clock and waits for all three to cross. The second test turns on immediate order sync
 * and waits for the sale to arrive without advancing the clock.
 */
package com.velmeren.Syncronization;

import android.app.Fragment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UI.Modules.Customers.CustomersFragment;
import com.velmeren.UI.Modules.Customers.CustomersJobTest;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Test;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** After the login's sync: the short sync every interval set on the Features page, and the immediate order sync. */
public class ShortSyncJobTest extends RegisterTestBase {
    @Override
    protected Path seedFile() throws Exception {
        return CustomersJobTest.extendedSeed();
    }

    /** Taps the module's entry in the menu and waits for its page. */
    private Fragment open(Module.Type type, Class<? extends Fragment> pageClass) {
        Module module = Module.getModuleByType(type);
        ListView menu = activity().findViewById(R.id.module_list);
        // Each menu entry is compared by identity with the module, and a match is clicked with a
        // view the adapter builds for that position; the loop does not stop at the first match.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemAtPosition(i) == module) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
            }
        }
        // The page counts as open only once the current module fragment is of the requested class
        // and already has its view.
        waitUntil(() -> pageClass.isInstance(moduleFragment()) && moduleFragment().getView() != null, 20);
        return moduleFragment();
    }

    /** Sets the Features page's item as a person does, in the Settings module. */
    @SuppressWarnings("unchecked")
    private void setFeature(int itemId, Object value) {
        // Opens Settings through the menu, then clicks the settings page entry whose text equals
        // the app_name_settings string.
        SettingsFragment settings = (SettingsFragment) open(Module.Type.SETTINGS, SettingsFragment.class);
        ListView pages = settings.getView().findViewById(R.id.settings_pages_list_view);
        for (int i = 0; i < pages.getCount(); i++) {
            // Entries are matched on their toString(), and the click passes no view.
            if (activity().getString(R.string.app_name_settings).equals(pages.getItemAtPosition(i).toString())) {
                pages.performItemClick(null, i, i);
            }
        }
        // Idling lets the page switch run before its child fragment is looked up.
        idle();
        // The Features page is found among the settings page's child fragments; the value is then
        // set on the form item with the given id, and the idle that follows lets the change take
        // effect.
        FeaturesFragment features = find(settings.getChildFragmentManager(), FeaturesFragment.class);
        ((FormItem<Object>) features.getView().findViewById(itemId)).setValue(value);
        idle();
    }

    /** A cash sale of a shampoo for Ada on the register. */
    private DBOrder cashSale() {
        // startOrder, clickCharge and pay come from RegisterTestBase; the returned order's
        // mobileId later identifies the sale on the server.
        open(Module.Type.REGISTER, RegisterFragment.class);
        DBOrder order = startOrder();
        clickCharge();
        pay("Cash");
        return order;
    }

    /** A note on the customer the Customers page shows first. */
    @SuppressWarnings("unchecked")
    private void customerNote(String text) {
        CustomersFragment customers = (CustomersFragment) open(Module.Type.CUSTOMERS, CustomersFragment.class);
        // Each poll idles the main looper for 50 ms, so the page can load and show a customer's
        // name before its menu is used.
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return ((TextView) customers.getView().findViewById(R.id.customer_detail_name)).getText().length() > 0;
        }, 10);
        customers.getView().findViewById(R.id.customer_menu).performClick();
        idle();
        // The customer menu opens a popup window, and its add_note entry opens the note form.
        shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.add_note).performClick();
        idle();
        // The note form is the top fragment of the navigation stack that the detail container's
        // current fragment belongs to.
        ICFragment form = top(customers, R.id.customer_detail_container).getNavigationFragment().getTopFragment();
        ((FormItem<String>) form.getView().findViewById(R.id.notes_form_item)).setValue(text);
        OptionFormItem employee = form.getView().findViewById(R.id.employee_item);
        // The note is credited to the first employee offered, and the right navigation button
        // finishes the form.
        employee.setValue(employee.getOptionModels().get(0));
        form.getNavigationItem().getRightButton().performClick();
        idle();
    }

    private static ICFragment top(Fragment page, int containerId) {
        // The container must hold a NavigationFragment, or the cast fails.
        return ((NavigationFragment) page.getChildFragmentManager().findFragmentById(containerId)).getTopFragment();
    }

    private boolean calendarShows(int bookingId) {
        // Looks through the events held by the booking page's week view for one whose id is the
        // booking's.
        WeekView week = moduleFragment().getView().findViewById(R.id.week_view);
        for (WeekViewEvent event : week.getEvents()) {
            if (event.getId() == bookingId) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void shortSyncSendsSalesAndNotesAndBringsBookingsEachInterval() throws Exception {
        openRegister();
        // Sets a sync period of 5 on the Features page; the test later idles the looper for five
        // minutes.
        setFeature(R.id.sync_period_item, 5.0);
        String orderMobileId = String.valueOf(cashSale().mobileId);
        customerNote("Prefers mornings");
        open(Module.Type.BOOKING, BookingFragment.class);
        // The booking is set for 15:00 to 15:45 today.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String booking = "[{\"companyId\": 1, \"customerId\": 1, \"employeeId\": 2, \"productServiceId\": 2, \"price\": 30.0,"
                + " \"startDate\": \"" + day + "T15:00:00\", \"endDate\": \"" + day + "T15:45:00\", \"statusId\": 1,"
                + " \"oneServiceUId\": \"b2d6c8a2-0000-4000-8000-000000000002\", \"isLastPart\": true}]";
        // The PUT's answer carries the new booking's id as the value of the first entry in its map
        // array.
        int bookingId = standIn("PUT", "bookings", booking).getAsJsonObject().getAsJsonArray("map")
                .get(0).getAsJsonObject().get("value").getAsInt();
        // Before any time passes, nothing has crossed in either direction: the calendar lacks the
        // booking, and the server lacks the sale and the note.
        assertFalse(calendarShows(bookingId));
        assertFalse(standInHas("orders", "mobileId", orderMobileId));
        assertFalse(standInHas("customer/notes", "note", "Prefers mornings"));

        // Advancing the main looper's clock by five minutes lets the sync scheduled with that
        // period come due without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        // Passes once a sync has run and stopped and all three changes have crossed, in both
        // directions.
        waitUntil(() -> SyncManager.getInstance().getState() == SyncManager.State.STOPPED
                && standInHas("orders", "mobileId", orderMobileId) && standInHas("customer/notes", "note", "Prefers mornings")
                && calendarShows(bookingId), 60);
    }

    @Test
    public void finishedOrderIsSentAtOnceWhereSetSo() throws Exception {
        openRegister();
        // Turns on sending each finished order at once.
        setFeature(R.id.sync_orders_form_item, true);
        String orderMobileId = String.valueOf(cashSale().mobileId);
        // The clock is never advanced here, so the order has to arrive without waiting for the
        // interval.
        waitUntil(() -> standInHas("orders", "mobileId", orderMobileId), 30);
    }
}
