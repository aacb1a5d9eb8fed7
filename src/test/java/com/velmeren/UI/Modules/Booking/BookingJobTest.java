/*
 * Drives the booking module through its screens. Each test logs in and syncs through AppTestBase,
 * opens the booking page and presses refresh until the seeded booking shows on the week calendar.
 * The tests tap the calendar event to get the booking popup, choose actions from its More list, or
 * add bookings with the floating button, and fill forms from the navigation container. Results are
 * checked in the local DBBooking table or on screen. Waits advance the paused main looper 50 ms
 * per poll, so posted UI work and sync callbacks can run.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.RectF;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.alamkanak.weekview.WeekView;
import com.alamkanak.weekview.WeekViewEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Specific.BookingRefreshGetTask;
import com.velmeren.UI.Modules.Booking.New.BaseNewBookingFragment;
import com.velmeren.UI.Modules.Customers.CustomersJobTest;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Reuses AppTestBase for the activity, login, module navigation and seed file. seedFile below
 * changes the catalog that every test starts from.
 */
public class BookingJobTest extends AppTestBase {
    /** The extended seed, its haircut sold with a shampoo as companion product. */
    @Override
    protected Path seedFile() throws Exception {
        // Starts from the seed built by CustomersJobTest, read as UTF-8 and parsed with Gson so
        // that one field can be added.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(CustomersJobTest.extendedSeed()),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // get(1) is zero-based, so the second entry in catalog/products gets companionProductId 1.
        seed.getAsJsonArray("catalog/products").get(1).getAsJsonObject().addProperty("companionProductId", 1);
        return write(seed);
    }

    /**
     * Each poll first moves the paused main looper 50 ms forward, then checks the condition, for
     * at most the given number of seconds.
     */
    private void waitFor(Callable<Boolean> condition, int seconds) {
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, seconds);
    }

    private BookingFragment openBooking() {
        logInAndSync();
        openModule(Module.Type.BOOKING, BookingFragment.class);
        // The week view exists only once the module fragment has a view, so its presence shows
        // that the page is ready.
        waitFor(() -> weekView() != null, 20);
        // the first sync after a login has no company yet to say bookings are on: the refresh button gets them
        moduleFragment().getView().findViewById(R.id.refresh_button).performClick();
        // Waits for events and for the refresh button to be shown again. The button's return marks
        // the end of the refresh.
        waitFor(() -> !weekView().getEvents().isEmpty()
                && moduleFragment().getView().findViewById(R.id.refresh_button).getVisibility() == View.VISIBLE, 20);
        return (BookingFragment) moduleFragment();
    }

    private WeekView weekView() {
        // Gives null until the fragment's view exists, so it can be polled before that without a
        // NullPointerException.
        return moduleFragment().getView() == null ? null : (WeekView) moduleFragment().getView().findViewById(R.id.week_view);
    }

    private DBBooking seededBooking() {
        // The seeded booking with id 1. Tests read it again each time to see the stored state.
        return new Select().from(DBBooking.class).where("id = 1").executeSingle();
    }

    /** Taps the booking's event on the calendar: the calendar hands it to the page, which shows the booking popup. */
    private Dialog tapBooking() {
        // Only one booking is seeded, so the first event is that booking.
        WeekViewEvent event = weekView().getEvents().get(0);
        // The fragment in the calendar container is the event click listener, so calling it works
        // the same as a tap on the calendar.
        Fragment calendar = activity().getFragmentManager().findFragmentById(R.id.booking_calendar_container);
        ((WeekView.EventClickListener) calendar).onEventClick(event, new RectF());
        idle();
        // The dialog that opened last is the booking popup that the tap produced.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        return popup;
    }

    /**
     * Matches the action against the text of each list item and clicks the first one that matches.
     * It throws an AssertionError when none does.
     */
    private void moreOption(Dialog popup, String action) {
        popup.findViewById(R.id.more_button).performClick();
        idle();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = options.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (action.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                shadowOf(options).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("No option " + action);
    }

    private BaseNewBookingFragment openForm() {
        // Forms open inside a NavigationFragment. The new-booking form counts as open once it is
        // on top of the stack.
        Fragment navigation = activity().getFragmentManager().findFragmentById(R.id.booking_form_container);
        waitFor(() -> ((NavigationFragment) navigation).getTopFragment() instanceof BaseNewBookingFragment, 5);
        return (BaseNewBookingFragment) ((NavigationFragment) navigation).getTopFragment();
    }

    /** Picks the first option of an option item, as a person picks it from its list. */
    private static void pickFirst(Fragment form, int id) {
        OptionFormItem item = form.getView().findViewById(id);
        item.setValue(item.getOptionModels().get(0));
    }

    @SuppressWarnings("unchecked")
    private static <T> void fill(Fragment form, int id, T value) {
        ((FormItem<T>) form.getView().findViewById(id)).setValue(value);
    }

    /**
     * The local date one day ahead at the given hour, with minutes, seconds and milliseconds at
     * zero. Two calls on the same day give equal times, so newAppointmentIsBooked can compare
     * startDate exactly.
     */
    private static java.util.Date tomorrowAt(int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * The index picks an entry from the type dialog. These tests use 0 for an appointment and 1
     * for a waitlist entry.
     */
    private void addBooking(int typeIndex) {
        moduleFragment().getView().findViewById(R.id.add_booking_fab).performClick();
        idle();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(typeIndex);
        idle();
    }

    private static DBCustomer ada() {
        return new Select().from(DBCustomer.class).where("id = 1").executeSingle();
    }

    @Test
    public void calendarShowsTodaysBookings() {
        openBooking();
        WeekViewEvent event = weekView().getEvents().get(0);
        // The calendar event carries the booking's row id.
        assertEquals(seededBooking().getId().longValue(), event.getId());
    }

    @Test
    public void newAppointmentIsBooked() {
        openBooking();
        addBooking(0);
        BaseNewBookingFragment form = openForm();
        // The appointment form has a single date-and-time item. The waitlist form uses separate
        // start and end items instead.
        assertEquals(activity().getString(R.string.title_date_and_time),
                ((TitleValueFormItem<?>) form.getView().findViewById(R.id.date_item)).getTitle());
        fill(form, R.id.date_item, tomorrowAt(11));
        pickFirst(form, R.id.service_provider_item);
        pickFirst(form, R.id.service_item);
        fill(form, R.id.customer_picker_item, ada());
        form.getNavigationItem().getRightButton().performClick();
        idle();
        // Saving brings up a dialog that must be accepted before the booking is stored.
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits until there is a booking for customer 1 that is not deleted.
        waitFor(() -> new Select().from(DBBooking.class).where("customerId = 1 AND isDeleted = 0").exists(), 10);
        DBBooking booking = new Select().from(DBBooking.class).where("customerId = 1").executeSingle();
        // The first provider option is employee 2.
        assertEquals(Integer.valueOf(2), booking.employeeId);
        assertEquals(tomorrowAt(11).getTime(), booking.startDate.getTime());
    }

    @Test
    public void waitlistEntryIsListedAndOpensAsAnAppointment() {
        BookingFragment page = openBooking();
        addBooking(1);
        BaseNewBookingFragment form = openForm();
        fill(form, R.id.start_date_item, tomorrowAt(9));
        fill(form, R.id.end_date_item, tomorrowAt(18));
        pickFirst(form, R.id.service_provider_item);
        pickFirst(form, R.id.service_item);
        fill(form, R.id.customer_picker_item, ada());
        form.getNavigationItem().getRightButton().performClick();
        // The waitlist button shows once a waitlist entry exists.
        waitFor(() -> page.getView().findViewById(R.id.waitlist_button).getVisibility() == View.VISIBLE, 10);
        assertEquals(Integer.valueOf(DBBooking.BookingStatus.Waitlist.getId()),
                ((DBBooking) new Select().from(DBBooking.class).where("customerId = 1").executeSingle()).statusId);

        page.getView().findViewById(R.id.waitlist_button).performClick();
        idle();
        ListView waitlist = ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        assertEquals(1, waitlist.getAdapter().getCount());
        // Tapping the only row opens that entry in the appointment form.
        waitlist.performItemClick(null, 0, 0);
        idle();
        assertTrue(openForm() instanceof com.velmeren.UI.Modules.Booking.New.AppointmentFragment);
    }

    @Test
    public void popupChecksInOpensTheEditFormAndAsksACancelReason() {
        openBooking();
        tapBooking().findViewById(R.id.check_in_button).performClick();
        idle();
        assertEquals(Integer.valueOf(DBBooking.BookingStatus.CheckedIn.getId()), seededBooking().statusId);
        // Checking in also creates a walk-in customer linked to the booking.
        assertNotNull(DBWalkInCustomer.findWithAppointment(seededBooking()));

        moreOption(tapBooking(), "Edit");
        assertEquals(seededBooking().getId(), openForm().getBooking().getId());

        moreOption(tapBooking(), "Cancel");
        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        // Positive stays disabled until a reason is typed.
        assertTrue(!cancel.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((EditText) shadowOf(cancel).getView()).setText("Client called");
        assertTrue(cancel.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void checkOutNowPutsTheServiceAndItsCompanionProductOnTheOrder() {
        openBooking();
        tapBooking().findViewById(R.id.check_out_now_button).performClick();
        idle();
        waitFor(() -> moduleFragment() instanceof RegisterFragment && ((RegisterFragment) moduleFragment()).getOrder() != null
                && !((RegisterFragment) moduleFragment()).getOrder().getItems().isEmpty(), 10);
        List<String> items = new ArrayList<>();
        for (DBOrderItem item : ((RegisterFragment) moduleFragment()).getOrder().getItems()) {
            items.add(item.getProductService().name);
        }
        // Sorted because the order of items on the order is not asserted.
        Collections.sort(items);
        assertEquals(Arrays.asList("Haircut", "Shampoo"), items);
    }

    @Test
    public void cancelOutlivesADownloadAndIsPutBeforeTheNext() {
        openBooking();
        moreOption(tapBooking(), "Cancel");
        AlertDialog cancel = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(cancel).getView()).setText("Client called");
        cancel.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The cancel is stored in the local row only, with cancelDates set, until a sync puts it.
        assertNotNull(seededBooking().cancelDates);

        // a download sent before the cancel went up brings the server's older copy: the local change is kept
        ICSyncScenario download = new ICSyncScenario();
        download.addTask(new BookingRefreshGetTask("bookings", new HashMap<String, Object>(), DBBooking.class));
        SyncManager.getInstance().addSyncScenario(download);
        // Waits until the queue has drained.
        waitFor(() -> SyncManager.getInstance().getState() == SyncManager.State.STOPPED, 10);
        assertNotNull(seededBooking().cancelDates);
        // The row stays marked as updated, so the next sync puts it.
        assertTrue(seededBooking().isUpdated);

        // the refresh puts the cancel, then downloads the server's copy, cancelled
        moduleFragment().getView().findViewById(R.id.refresh_button).performClick();
        // Waits for the queue to stop and for the upload mark to clear. Only after both is the
        // server's copy in place.
        waitFor(() -> SyncManager.getInstance().getState() == SyncManager.State.STOPPED && !seededBooking().isUpdated, 20);
        assertNotNull(seededBooking().cancelDates);
        // The cancelled booking no longer appears on the calendar.
        assertTrue(weekView().getEvents().isEmpty());
    }
}
