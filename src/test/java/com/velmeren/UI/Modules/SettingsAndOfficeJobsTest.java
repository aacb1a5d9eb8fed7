/*
 * Runs several back-office and settings jobs against a seeded company. The seed adds a PAX
 * merchant, marks one employee for the time clock and adds a sub-contact under customer 1. One
 * test checks the Settings features page layout and the PAX pin pad page. It then moves the
 * company to an EPX merchant via a short sync and checks the EPX page. Other tests clock an
 * employee in and out, load the back-office sign-in URL, list a walk-in customer's sub-contacts
 * and open the support page from the info popup.
 */
package com.velmeren.UI.Modules;

import android.app.Fragment;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBTimeClock;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.FeaturesFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.EpxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings.PaxPinPadSettingsFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.SettingsFragment;
import com.velmeren.UI.Modules.TimeClock.TimeClockFragment;
import com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts.SubContactListFragment;
import com.velmeren.UI.Modules.Walkin.WalkInJobTest;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;

import org.junit.Test;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 7: settings with the pin pads and company info, the time clock, back office, walk-in sub-contacts, the info popup. */
public class SettingsAndOfficeJobsTest extends AppTestBase {
    /**
     * The seed and the later EPX merchant swap encrypt with this same key, so the app decrypts
     * both merchant ids the same way.
     */
    private static final String MERCHANT_KEY = "YOUR_MERCHANT_ID_DECRYPTION_KEY";

    /** The seed with a PAX merchant, time-clock employees, Ada's sub-contact Ben. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64("PX:Tsys", MERCHANT_KEY));
        // Employee index 1 is flagged for the time clock, and the time clock test expects one
        // employee listed, with employee id 2.
        seed.getAsJsonArray("employees").get(1).getAsJsonObject().addProperty("useTimeClock", true);
        // Customer 4 has parentCustomerId 1, which makes it a sub-contact of customer 1 for the
        // walk-in test.
        seed.getAsJsonArray("v1/customers").add(JsonParser.parseString(
                "{id:4,companyId:1,firstName:'Ben',lastName:'Lovelace',fullName:'Ben Lovelace',parentCustomerId:1,isDeleted:false}"));
        return write(seed);
    }

    @Test
    public void settingsShowCompanyFeaturesAndPinPads() throws Exception {
        logInAndSync();
        SettingsFragment settings = (SettingsFragment) openModule(Module.Type.SETTINGS, SettingsFragment.class);
        assertEquals("Velmeren Demo Store", ((TextView) settings.getView().findViewById(R.id.name_text_view)).getText().toString());
        SettingsSubPageFragment features = openSettingsPage(settings, activity().getString(R.string.app_name_settings));
        assertTrue(features instanceof FeaturesFragment);
        // drawn at 1280x800: each shown item shows its title, and the page scrolls to its last item
        View screen = activity().getWindow().getDecorView();
        // The decor view is measured and laid out at 1280x800, so widths and window positions
        // below are real numbers and not zero.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1280, 800);
        List<TitleValueFormItem<?>> items = shownItems(features.getView(), new ArrayList<TitleValueFormItem<?>>());
        // More than 20 shown items are required, so an empty or half-built page cannot pass the
        // per-item check vacuously.
        assertTrue(items.size() > 20);
        for (TitleValueFormItem<?> item : items) {
            TextView title = item.getTitleTextView();
            // Each shown item's title must be on screen, be wider than zero, have non-blank text
            // and use a text color whose alpha is above zero.
            assertTrue(title.isShown() && title.getWidth() > 0 && title.getText().toString().trim().length() > 0 && Color.alpha(title.getCurrentTextColor()) > 0);
        }
        assertEquals("Show clock", ((TitleValueFormItem<?>) features.getView().findViewById(R.id.show_clock_form_item)).getTitle());
        ((ScrollView) features.getView().findViewById(R.id.scroll_container)).scrollTo(0, 100000);
        View last = features.getView().findViewById(R.id.register_layout_item);
        int[] at = new int[2];
        last.getLocationInWindow(at);
        assertTrue(at[1] > 0 && at[1] + last.getHeight() <= 800);

        SettingsSubPageFragment pax = openSettingsPage(settings, activity().getString(R.string.pinpad_settings));
        assertTrue(pax instanceof PaxPinPadSettingsFragment);
        setItem(pax, R.id.ip_address_item, "127.0.0.1");
        save(pax);
        assertEquals("127.0.0.1", Settings.getString("PAX_PINPAD_IP_ADDRESS_KEY"));

        // the back office moves the company to an EPX merchant: the short sync brings it, and Settings shows its pin pad page
        String epxMerchant = CryptographyManager.aes256EncryptToBase64("EPX:1", MERCHANT_KEY);
        // A PUT on the web service's locations replaces the company's merchant id, and the short
        // sync runs until the current company holds the new encrypted value.
        standIn("PUT", "locations", "[{\"id\": 1, \"encryptedCreditCardMerchantId\": \"" + epxMerchant + "\"}]");
        runShortSync(() -> epxMerchant.equals(DBCompany.currentCompany().encryptedCreditCardMerchantId));
        SettingsSubPageFragment epx = openSettingsPage(R.string.pinpad_settings);
        // Settings now picks the pin pad page from the synced merchant, so the same title opens
        // the EPX variant.
        assertTrue(epx instanceof EpxPinPadSettingsFragment);
        setItem(epx, R.id.ip_address_item, "not an address");
        save(epx);
        // An unparseable address is not saved, so the EPX key, unset until now, stays null; the
        // valid address after it is stored.
        assertEquals(null, Settings.getString("EPX_PINPAD_IP_ADDRESS_KEY"));
        setItem(epx, R.id.ip_address_item, "127.0.0.1");
        save(epx);
        assertEquals("127.0.0.1", Settings.getString("EPX_PINPAD_IP_ADDRESS_KEY"));
    }

    private static List<TitleValueFormItem<?>> shownItems(View view, List<TitleValueFormItem<?>> out) {
        // Adds the view when it is a TitleValueFormItem that is shown. It then descends into any
        // ViewGroup's children, including an item's own children, so nested items are collected
        // too.
        if (view instanceof TitleValueFormItem && view.isShown()) {
            out.add((TitleValueFormItem<?>) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shownItems(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    @Test
    public void timeClockClocksAnEmployeeInAndOut() {
        logInAndSync();
        TimeClockFragment timeClock = (TimeClockFragment) openModule(Module.Type.TIME_CLOCK, TimeClockFragment.class);
        // The ListView is searched for inside the employees container, and only the one flagged
        // employee is listed.
        ListView employees = find(timeClock.getView().findViewById(R.id.employees_container), ListView.class);
        assertEquals(1, employees.getAdapter().getCount());
        employees.performItemClick(null, 0, 0);
        idle();
        assertEquals("Sam Stylist", ((TextView) timeClock.getView().findViewById(R.id.employee_name_text_view)).getText().toString());

        View clockButton = timeClock.getView().findViewById(R.id.clock_in_out_button);
        clockButton.performClick();
        idle();
        // Clocking in stores one record with no clock-out time, and the button switches to the
        // clock-out label.
        DBTimeClock record = new Select().from(DBTimeClock.class).executeSingle();
        assertEquals(Integer.valueOf(2), record.employeeId);
        assertEquals(null, record.clockOutTime);
        assertEquals(activity().getString(R.string.clock_out), ((TextView) clockButton).getText().toString());
        clockButton.performClick();
        idle();
        // The second click fills the clock-out time; the check reads the first record again, which
        // is the one made by the clock-in.
        assertNotNull(new Select().from(DBTimeClock.class).<DBTimeClock>executeSingle().clockOutTime);
    }

    @Test
    public void backOfficeOpensTheSignInPage() {
        logInAndSync();
        Fragment backOffice = openModule(Module.Type.BACK_OFFICE, com.velmeren.UI.Modules.BackOffice.BackOfficeFragment.class);
        WebView web = find(backOffice.getView(), WebView.class);
        // The loaded URL is also the failure message, so a wrong address shows in the test report.
        assertTrue(shadowOf(web).getLastLoadedUrl(),
                shadowOf(web).getLastLoadedUrl().startsWith("http://127.0.0.1:" + webService.getPort() + "/account/signin"));
    }

    @Test
    public void walkInListsTheCustomersSubContacts() {
        // APP_CONFIG is set to walkin before logging in, and the Walk-in module page may take up
        // to 60 to show.
        Settings.putString("APP_CONFIG", "walkin");
        logIn(OWNER_EMAIL, OWNER_PIN);
        final Module module = Module.getModuleByType(Module.Type.WALK_IN);
        waitUntil(() -> module.getModulePageFragment().isAdded() && module.getModulePageFragment().getView() != null, 60);
        // Ada searches her name on the server and taps herself; her sub-contact Ben came with the search
        View customers = WalkInJobTest.top(module.getModulePageFragment()).getView();
        ((TextView) customers.findViewById(R.id.searchEditText)).setText("Lovelace");
        ListView found = customers.findViewById(R.id.listView);
        // The adapter's last row view is built and clicked, which starts the server search; the
        // rows for both customers come back from it.
        found.getAdapter().getView(found.getCount() - 1, null, found).performClick();
        waitUntil(() -> shownText(found, "Ada Lovelace") != null && shownText(found, "Ben Lovelace") != null, 10);
        // The row position is taken from the shown text view, so the tap hits the parent customer
        // wherever it sits in the list.
        found.performItemClick(null, found.getPositionForView(shownText(found, "Ada Lovelace")), 0);
        idle();

        SubContactListFragment list = (SubContactListFragment) WalkInJobTest.top(module.getModulePageFragment());
        ListView subContacts = list.getView().findViewById(R.id.listView);
        int headers = subContacts.getHeaderViewsCount();
        // The adapter count includes header and footer views, so they are subtracted to wait for
        // exactly one sub-contact row; that data row sits at index headers.
        waitUntil(() -> subContacts.getAdapter().getCount() - headers - subContacts.getFooterViewsCount() == 1, 10);
        View row = subContacts.getAdapter().getView(headers, null, subContacts);
        assertEquals("Ben Lovelace", ((TextView) row.findViewById(R.id.customer_title)).getText().toString());
        row.findViewById(R.id.customer_check_box).performClick();
        // After checking the sub-contact, two customers are selected, so the parent customer was
        // already in the selection.
        assertEquals(2, list.getSelectedCustomers().size());
    }

    @Test
    public void infoPopupOpensTheSupportPage() {
        logInAndSync();
        click(R.id.info_button);
        // The latest popup Robolectric recorded for the application is the info popup; tapping
        // support should dismiss it.
        PopupWindow popup = shadowOf(activity().getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.support_button).performClick();
        idle();
        assertFalse(popup.isShowing());
        // The dialog is looked up by its tag, the name of the Support type, and its web view
        // should have loaded the web service's support path.
        InfoWebViewDialog dialog = (InfoWebViewDialog) activity().getFragmentManager().findFragmentByTag(InfoWebViewDialog.Type.Support.name());
        WebView web = dialog.getView().findViewById(R.id.support_web_view);
        assertEquals("http://127.0.0.1:" + webService.getPort() + "/support", shadowOf(web).getLastLoadedUrl());
    }
}
