/*
 * Covers accounts spread over several companies. seedFile reads the stub web service's seed.json
 * and adds two companies, four employees, a booking for today and a newer app version, so the
 * owner's login lists two companies and Ann's lists three. companyList, pick and tapUserProfile
 * drive the login dialog's company list and the module menu, and each pick waits for a module to
 * show after the sync. The tests check which company and permissions a pick gives, that cancelling
 * the list logs out, and what the info popup shows and answers.
 */
package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alamkanak.weekview.WeekView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Modules.Booking.BookingFragment;
import com.velmeren.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Accounts with several companies: the login's company list, the user-profile entry, the info popup. */
public class CompaniesAndInfoTest extends AppTestBase {
    private static final String ANN_EMAIL = "ann@example.com";

    /**
     * The seed with a second company without bookings, where the owner has the same e-mail and PIN; a third company;
     * Ann's account with employees in all three, at the third one allowed Orders only; a newer app version.
     */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/webservice/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        // Indexed by id - 2, so company 2 is Uptown Store and company 3 is Harbor Store.
        String[] names = {"Uptown Store", "Harbor Store"};
        for (int id = 2; id <= 3; id++) {
            // Each new company is a deep copy of the first location, so it keeps those settings
            // apart from the new id and name and with bookings turned off.
            JsonObject company = seed.getAsJsonArray("locations").get(0).getAsJsonObject().deepCopy();
            company.addProperty("id", id);
            company.addProperty("name", names[id - 2]);
            company.addProperty("bookingEnabled", false);
            seed.getAsJsonArray("locations").add(company);
        }
        for (int id = 3; id <= 6; id++) {
            JsonObject employee = seed.getAsJsonArray("employees").get(0).getAsJsonObject().deepCopy();
            employee.addProperty("id", id);
            // Worked through: employee 3 goes to company 2 and keeps the copied owner's e-mail and
            // PIN, while Ann's employees 4, 5 and 6 go to companies 1, 2 and 3.
            employee.addProperty("companyId", id == 3 ? 2 : id - 3);
            if (id > 3) {
                employee.addProperty("email", ANN_EMAIL);
                employee.addProperty("pinCode", "3333");
                // Ann is company admin at companies 1 and 2 but not at company 3, the one employee
                // 6 belongs to.
                employee.addProperty("isCompanyAdmin", id != 6);
                employee.addProperty("permissions", "69");
            }
            seed.getAsJsonArray("employees").add(employee);
        }
        // The seed booking is moved to 10:00 to 10:45 today, in the default time zone, so the
        // booking week view in userProfileSwitchesCompanyOrLogsOut has an event to show.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        JsonObject booking = seed.getAsJsonArray("bookings").get(0).getAsJsonObject();
        booking.addProperty("startDate", day + "T10:00:00");
        booking.addProperty("endDate", day + "T10:45:00");
        seed.getAsJsonObject("settings").add("appVersion",
                JsonParser.parseString("{\"version\": \"1.1.0\", \"url\": \"https://example.com/velmeren-1.1.0.apk\"}"));
        Path file = Files.createTempFile("companies-seed", ".json");
        // The temporary seed file is deleted when the JVM exits.
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private ListView companyList() {
        // The list appears only after the login is answered, so the test waits for its layout to
        // show.
        waitUntil(() -> view(R.id.login_company_list_layout).isShown(), 20);
        return view(R.id.login_company_list_view);
    }

    /** Taps the company's row in the login dialog's list and waits for the sync to show a module. */
    private void pick(String name) {
        ListView list = companyList();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are compared to the name with equals, so this relies on the adapter items being
            // the company names as strings.
            if (name.equals(list.getItemAtPosition(i))) {
                // The click uses a row view built by the adapter, with the index as both position
                // and id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // A pick starts a sync, hence the longer wait for a module to be added.
                waitUntil(() -> moduleFragment() != null && moduleFragment().isAdded(), 60);
                return;
            }
        }
        // Fails the test when no row carries the name.
        throw new AssertionError("No company " + name);
    }

    private void tapUserProfile() {
        ListView menu = activity().findViewById(R.id.module_list);
        for (int i = 0; i < menu.getCount(); i++) {
            // Menu items are compared by their toString to the user profile string.
            if (activity().getString(R.string.app_name_user_profile).equals(menu.getItemAtPosition(i).toString())) {
                menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No user profile entry");
    }

    private View infoButton(int id) {
        click(R.id.info_button);
        PopupWindow popup = shadowOf(activity().getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    private AlertDialog alertAfter(View button) {
        // The earlier alert is kept so that the wait ends only when a new dialog appears, not on
        // one left by a previous step.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void accountWithTwoCompaniesPicksOneFromTheList() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        ListView list = companyList();
        // Only companies 1 and 2 have an employee with the owner's e-mail and PIN.
        assertEquals(2, list.getCount());
        assertEquals("Uptown Store", list.getItemAtPosition(0));
        pick("Uptown Store");
        assertEquals(Integer.valueOf(2), UserSession.getInstance().getCurrentCompanyId());
        assertEquals("Uptown Store", DBCompany.currentCompany().name);
    }

    @Test
    public void eachAccountListsItsOwnCompaniesAlsoAfterAnotherLoggedOut() {
        logIn(ANN_EMAIL, "3333");
        assertEquals(3, companyList().getCount());
        // Cancelling the list logs Ann out, and the owner's list below must hold two rows, not
        // Ann's three.
        click(R.id.login_company_list_cancel_button);
        logIn(OWNER_EMAIL, OWNER_PIN);
        ListView list = companyList();
        assertEquals(2, list.getCount());
        assertEquals("Velmeren Demo Store", list.getItemAtPosition(1));
    }

    @Test
    public void pickedCompanysEmployeeIsTheUserWithItsPermissions() {
        logIn(ANN_EMAIL, "3333");
        pick("Harbor Store");
        ListView menu = activity().findViewById(R.id.module_list);
        List<String> modules = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            modules.add(menu.getItemAtPosition(i).toString());
        }
        // At Harbor Store, Ann's non-admin employee gets only the user profile, orders and
        // settings entries.
        assertEquals(Arrays.asList(activity().getString(R.string.app_name_user_profile), activity().getString(R.string.app_name_orders),
                activity().getString(R.string.app_name_settings)), modules);
    }

    @Test
    public void userProfileSwitchesCompanyOrLogsOut() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        pick("Uptown Store");
        tapUserProfile();
        // The user profile entry reopens the company list for the same account.
        assertEquals(2, companyList().getCount());
        pick("Velmeren Demo Store");
        assertEquals(Integer.valueOf(1), UserSession.getInstance().getCurrentCompanyId());
        BookingFragment booking = (BookingFragment) openModule(Module.Type.BOOKING, BookingFragment.class);
        // Only company 1 keeps bookings enabled, so events from today's seeded booking show after
        // switching back to it.
        waitUntil(() -> !((WeekView) booking.getView().findViewById(R.id.week_view)).getEvents().isEmpty(), 20);

        tapUserProfile();
        companyList();
        // Cancelling the list opened from the user profile logs out: the session closes and the
        // login form returns without the module menu.
        click(R.id.login_company_list_cancel_button);
        assertFalse(UserSession.getInstance().isOpened());
        assertNull(UserSession.getInstance().getCurrentUserId());
        assertEquals(View.VISIBLE, view(R.id.login_form).getVisibility());
        assertEquals(View.GONE, activity().findViewById(R.id.module_menu).getVisibility());
        assertNotNull(activity().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
    }

    @Test
    public void infoPopupShowsTheVersionAndAnswersUpdateAndAbout() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        pick("Velmeren Demo Store");
        View update = infoButton(R.id.update_button);
        TextView title = ((View) update.getParent()).findViewById(R.id.title_text_view);
        // The title joins the company id and the running version.
        assertEquals("CID: 1 | v1.0.0", title.getText().toString());
        List<String> captions = new ArrayList<>();
        // Starts at index 1 to skip the title, and collects only visible buttons, each read as a
        // TextView.
        for (int i = 1; i < ((ViewGroup) title.getParent()).getChildCount(); i++) {
            View button = ((ViewGroup) title.getParent()).getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                captions.add(((TextView) button).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Open a support ticket", "Share screen", "Service", "Update", "Release notes",
                "Refer and earn", "Exit", "Restart", "About"), captions);
        AlertDialog answer = alertAfter(update);
        // The answer uses the version and url from the seed's appVersion entry.
        assertEquals("Version 1.1.0 is available: https://example.com/velmeren-1.1.0.apk", shadowOf(answer).getMessage().toString());

        AlertDialog about = alertAfter(infoButton(R.id.about_button));
        assertEquals("Velmeren", shadowOf(about).getTitle().toString());
        // About shows the app name as title and the running version as message.
        assertEquals("Version 1.0.0", shadowOf(about).getMessage().toString());
    }
}
