/*
 * Exercises the customers module against a seed extended for it: listing and filtering, the detail
 * page and its tabs, creating, editing, sub-contacts, notes and the house-account balance. Each
 * test logs in and syncs through openCustomers, then works in the module's list and detail
 * containers. Each container is a NavigationFragment whose top fragment holds the current page or
 * form. Results are checked on screen, in the local database through ActiveAndroid queries, or on
 * the web service after a short sync. Helpers find rows by building them from the list's adapter,
 * and find text by walking the laid-out views of the selected pager page.
 */
package com.velmeren.UI.Modules.Customers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class CustomersJobTest extends AppTestBase {

    /** The seed with the customer tabs, note types, retention type and services a location sets up, today's booking,
     *  house accounts and the service business type that offers sub-contacts. */
    public static Path extendedSeed() throws Exception {
        // Each call starts again from the shared seed file, so the edits below never change that
        // file.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/webservice/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("houseAccountEnabled", true);
        location.addProperty("businessCategoryId", 29);
        // Today's date comes from the default time zone, so the booking falls on the day the test
        // runs.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonObject booking = seed.getAsJsonArray("bookings").get(0).getAsJsonObject();
        booking.addProperty("startDate", day + "T10:00:00");
        booking.addProperty("endDate", day + "T10:45:00");
        // the customer tabs (receipts, notes, appointments) beside the seed's form fields
        JsonArray fields = seed.getAsJsonArray("locations/formcustomization/settings");
        for (int descriptor : new int[]{18, 19, 20}) {
            // Each new field takes the next id, since fields.size() grows with every add: with
            // five fields already, the three get ids 6, 7 and 8 and are named F18, F19 and F20.
            fields.add(JsonParser.parseString(String.format("{\"id\": %d, \"companyId\": 1, \"entity\": 0, \"fieldSettingDescriptorId\": %d,"
                    + " \"name\": \"F%d\", \"show\": true}", fields.size() + 1, descriptor, descriptor)));
        }
        seed.add("customer/notetypes", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"name\": \"General\", \"isDefault\": true},"
                + " {\"id\": 2, \"companyId\": 1, \"name\": \"Booking\", \"isBooking\": true}]"));
        seed.add("booking/retentionTypes", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"bookingTypeName\": \"New client\","
                + " \"color\": \"#3366CC\", \"displayOrder\": 1, \"isActive\": true}]"));
        seed.add("employee/services", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"employeeId\": 2, \"productId\": 2,"
                + " \"price\": 30.0, \"isEnabled\": true, \"serviceTime\": 45}]"));
        // The seed is written to a fresh temp file that is removed when the JVM exits, and that
        // file's path is returned.
        Path file = Files.createTempFile("seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** The extended seed with a customer whose phone the web service sends formatted. */
    @Override
    protected Path seedFile() throws Exception {
        // extendedSeed returns a file, so its JSON is read back before one customer is added.
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(extendedSeed()), StandardCharsets.UTF_8)).getAsJsonObject();
        seed.getAsJsonArray("v1/customers").add(JsonParser.parseString("{\"id\": 4, \"companyId\": 1, \"firstName\": \"Grace\","
                + " \"lastName\": \"Hopper\", \"fullName\": \"Grace Hopper\", \"phone\": \"(518) 555-0147\", \"isDeleted\": false}"));
        return write(seed);
    }

    /** Waits as {@link #waitUntil} does, letting the clock run so that layout passes and delayed posts happen. */
    protected void waitFor(java.util.concurrent.Callable<Boolean> condition, int seconds) {
        waitUntil(() -> {
            // Each poll first moves the main looper's clock on 50 ms, so layout passes and delayed
            // posts run before the condition is checked.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            return condition.call();
        }, seconds);
    }

    private CustomersFragment openCustomers() {
        logInAndSync();
        openModule(Module.Type.CUSTOMERS, CustomersFragment.class);
        // A non-empty detail name shows that the list has loaded and a customer is on the detail
        // page.
        waitFor(() -> !text(R.id.customer_detail_name).isEmpty(), 10);
        return (CustomersFragment) moduleFragment();
    }

    private NavigationFragment navigation(int containerId) {
        // The list and the detail each live in a NavigationFragment, found here by its container
        // id.
        return (NavigationFragment) moduleFragment().getChildFragmentManager().findFragmentById(containerId);
    }

    private ListView list() {
        return moduleFragment().getView().findViewById(R.id.listView);
    }

    private void select(String name) {
        // The row may appear only after a sync or filter, so the name is awaited before the click.
        waitUntil(() -> position(name) >= 0, 10);
        ListView list = list();
        list.performItemClick(null, position(name), 0);
        idle();
        assertEquals(name, text(R.id.customer_detail_name));
    }

    private int position(String name) {
        ListView list = list();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built from the adapter, not read from the ListView's children, so rows
            // outside the laid-out area still count.
            View row = list.getAdapter().getView(i, null, list);
            TextView title = row.findViewById(R.id.customer_title);
            // Rows without a customer_title view are skipped.
            if (title != null && name.equals(title.getText().toString())) {
                return i;
            }
        }
        // Returns -1 when no row has exactly this name; callers test for >= 0 or == -1.
        return -1;
    }

    private String text(int id) {
        return ((TextView) moduleFragment().getView().findViewById(id)).getText().toString();
    }

    /** Opens the customer's menu and presses one of its buttons. */
    private void menu(int buttonId) {
        moduleFragment().getView().findViewById(R.id.customer_menu).performClick();
        idle();
        PopupWindow popup = org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View button = popup.getContentView().findViewById(buttonId);
        // A hidden button fails the test here instead of being clicked with no effect.
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
    }

    private ICFragment top(NavigationFragment navigation) {
        return navigation.getTopFragment();
    }

    /**
     * The view must be a FormItem of the value's type. The cast is unchecked, so a mismatch shows
     * up only when the item uses the value.
     */
    @SuppressWarnings("unchecked")
    private static <T> void fill(Fragment form, int id, T value) {
        ((FormItem<T>) form.getView().findViewById(id)).setValue(value);
    }

    private static void done(ICFragment form) {
        // The navigation bar's right button saves the form.
        form.getNavigationItem().getRightButton().performClick();
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Reads the standard message view of the most recent dialog, which may be a dialog shown
        // earlier in the test.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void listFiltersLocallyAndSearchesTheServer() {
        openCustomers();
        // The row with id 2 is removed only from the local database, so the list filtered by Alan
        // finds nothing until the server is searched.
        new Delete().from(DBCustomer.class).where("id = 2").execute();
        TextView search = moduleFragment().getView().findViewById(R.id.searchEditText);
        search.setText("Alan");
        waitFor(() -> position("Alan Turing") == -1 && position("Ada Lovelace") == -1, 10);
        ListView list = list();
        // The last row is the server search entry; it must be enabled while the local filter finds
        // nothing.
        View searchButton = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertTrue(searchButton.isEnabled());
        searchButton.performClick();
        waitUntil(() -> position("Alan Turing") >= 0, 20);
    }

    @Test
    public void listFindsAFormattedPhoneByItsDigits() {
        openCustomers();
        ((TextView) moduleFragment().getView().findViewById(R.id.searchEditText)).setText("5185550147");
        waitFor(() -> position("Ada Lovelace") == -1, 10);
        assertTrue("Grace Hopper is not listed", position("Grace Hopper") >= 0);
    }

    @Test
    public void detailShowsInfoAndItsTabs() {
        openCustomers();
        select("Alan Turing");
        assertEquals("5185550112", text(R.id.customer_phone));
        com.google.android.material.tabs.TabLayout tabs = moduleFragment().getView().findViewById(R.id.customer_detail_tab_layout);
        // There are five tabs, and the last one is titled F20, the name the seed gave its last
        // added field.
        assertEquals(5, tabs.getTabCount());
        assertEquals("F20", ((TextView) tabs.getTabAt(4).getCustomView().findViewById(R.id.tab_name)).getText().toString());
        // The first tab's page is selected when the detail opens.
        assertTrue(pageShows("C-0002"));
        tabs.getTabAt(4).select();
        // The page loads its rows after the tab is selected, so the text is awaited.
        waitFor(() -> pageShows("Haircut"), 20);
        tabs.getTabAt(3).select();
        waitFor(() -> pageShows("Allergic to lavender"), 10);
    }

    /** Whether the page of the selected tab has the text laid out with a size (a list row, a field). */
    private boolean pageShows(String text) {
        androidx.viewpager.widget.ViewPager pager = moduleFragment().getView().findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pager pages sit side by side, so the current page starts at currentItem × width: at
            // width 800, item 3 has its left edge at 2400.
            if (pager.getChildAt(i).getLeft() == pager.getCurrentItem() * pager.getWidth() && shows(pager.getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        // Hidden or zero-height views count as not shown, so text in collapsed views doesn't
        // match.
        if (!view.isShown() || view.getHeight() == 0) {
            return false;
        }
        if (view instanceof TextView) {
            // Only an exact match of the whole text counts.
            return text.equals(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            if (shows(((android.view.ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void createValidatesAndWarnsOfADuplicate() {
        openCustomers();
        // This count is used to check that saving the blank form adds nothing.
        int before = new Select().from(DBCustomer.class).count();
        // The list's right navigation button opens a blank customer form in the detail container.
        top(navigation(R.id.customers_list_container)).getNavigationItem().getRightButton().performClick();
        idle();
        ICFragment form = top(navigation(R.id.customer_detail_container));
        assertEquals("First name", ((com.velmeren.UI.Shared.Forms.TitleValueFormItem<?>) form.getView().findViewById(R.id.first_name)).getTitle());
        // Saving the blank form must leave the table unchanged.
        done(form);
        idle();
        assertEquals(before, new Select().from(DBCustomer.class).count());

        fill(form, R.id.first_name, "Augusta");
        fill(form, R.id.last_name, "King");
        // This cell phone is Ada Lovelace's, so the save warns of her as a duplicate.
        fill(form, R.id.cell_phone, "5185550111");
        fill(form, R.id.email, "augusta@example.com");
        done(form);
        idle();
        assertTrue(dialogMessage(), dialogMessage().contains("Ada Lovelace"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        DBCustomer created = new Select().from(DBCustomer.class).where("firstName = ?", "Augusta").executeSingle();
        assertEquals("5185550111", created.cellPhone);
        assertEquals(before + 1, new Select().from(DBCustomer.class).count());
        assertEquals("Augusta King", text(R.id.customer_detail_name));

        // another cell phone, but Augusta's e-mail: still a duplicate of her
        top(navigation(R.id.customers_list_container)).getNavigationItem().getRightButton().performClick();
        idle();
        form = top(navigation(R.id.customer_detail_container));
        fill(form, R.id.first_name, "Mary");
        fill(form, R.id.last_name, "King");
        fill(form, R.id.cell_phone, "5185550178");
        fill(form, R.id.email, "augusta@example.com");
        done(form);
        // The wait ends when Mary is saved with no warning, or when a warning names Augusta King.
        // The earlier dialog about Ada keeps dialogMessage from failing on a null dialog and can't
        // meet the check. The assert below then shows which case happened.
        waitFor(() -> new Select().from(DBCustomer.class).where("firstName = ?", "Mary").exists() || dialogMessage().contains("Augusta King"), 10);
        assertTrue("no warning of Augusta King, last dialog: \"" + dialogMessage() + "\"", dialogMessage().contains("Augusta King"));
    }

    @Test
    public void editSavesTheChangedProfile() {
        openCustomers();
        select("Ada Lovelace");
        menu(R.id.edit_profile);
        ICFragment form = top(navigation(R.id.customer_detail_container));
        fill(form, R.id.last_name, "King");
        done(form);
        idle();
        assertEquals("Ada King", text(R.id.customer_detail_name));
        // The stored fullName changes too, not only the text on screen.
        assertEquals("Ada King", ((DBCustomer) new Select().from(DBCustomer.class).where("id = 1").executeSingle()).fullName);
    }

    @Test
    public void editReachesTheServerAtTheShortSyncAfterABalanceCheck() throws Exception {
        openCustomers();
        select("Ada Lovelace");
        menu(R.id.edit_profile);
        ICFragment form = top(navigation(R.id.customer_detail_container));
        fill(form, R.id.last_name, "King");
        fill(form, R.id.email, "ada.king@example.com");
        done(form);
        idle();
        // The balance dialog is awaited before the sync, so the edit must still reach the server
        // after the balance call.
        menu(R.id.check_balance);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogMessage().contains("$10.00"), 20);
        // The condition reads the web service's customer 1 for the new last name and looks for the
        // new email.
        runShortSync(() -> "King".equals(standInEntity("v1/customers", "id", "1").get("lastName").getAsString())
                && standInHas("v1/customers", "email", "ada.king@example.com"));
    }

    @Test
    public void subContactIsSavedUnderItsParent() {
        openCustomers();
        select("Ada Lovelace");
        menu(R.id.add_sub_contact);
        ICFragment form = null;
        // The sub-contact dialog is a child of the detail page's fragment; its form is the top
        // fragment of the navigation in its R.id.container.
        for (Fragment fragment : detailFragment().getChildFragmentManager().getFragments()) {
            if (fragment instanceof com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog) {
                form = ((NavigationFragment) fragment.getChildFragmentManager().findFragmentById(R.id.container)).getTopFragment();
            }
        }
        // Null here means the menu opened no sub-contact dialog.
        assertNotNull(form);
        fill(form, R.id.first_name, "Byron");
        fill(form, R.id.last_name, "Lovelace");
        fill(form, R.id.cell_phone, "5185550199");
        done(form);
        waitFor(() -> new Select().from(DBCustomer.class).where("firstName = ?", "Byron").exists(), 20);
        DBCustomer child = new Select().from(DBCustomer.class).where("firstName = ?", "Byron").executeSingle();
        // The child points at Ada, the customer with id 1.
        assertEquals(Integer.valueOf(1), child.parentCustomerId);
    }

    @Test
    public void noteIsAddedAndListed() {
        openCustomers();
        select("Ada Lovelace");
        menu(R.id.add_note);
        ICFragment form = detailFragment().getNavigationFragment().getTopFragment();
        fill(form, R.id.notes_form_item, "Prefers mornings");
        com.velmeren.UI.Shared.Forms.OptionFormItem employee = form.getView().findViewById(R.id.employee_item);
        // The form is saved with the first employee option picked.
        employee.setValue(employee.getOptionModels().get(0));
        done(form);
        idle();
        DBCustomerNote note = new Select().from(DBCustomerNote.class).where("note = ?", "Prefers mornings").executeSingle();
        // The note belongs to the selected customer, id 1.
        assertEquals(Integer.valueOf(1), note.customerId);
    }

    @Test
    public void houseAccountBalanceComesFromTheServer() {
        openCustomers();
        select("Ada Lovelace");
        menu(R.id.check_balance);
        // The $10.00 balance comes from the server, not at once, so the dialog is awaited.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && dialogMessage().contains("$10.00"), 20);
    }

    private ICFragment detailFragment() {
        return top(navigation(R.id.customer_detail_container));
    }
}
