package com.velmeren.UI.RootPage;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.AppTestBase;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.R;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** An account with two companies: the login's company list, the user-profile entry, the info popup. */
public class CompaniesAndInfoTest extends AppTestBase {
    /** The seed with a second company, where the owner has the same e-mail and PIN; and a newer app version. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/webservice/seed.json")),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject uptown = seed.getAsJsonArray("locations").get(0).getAsJsonObject().deepCopy();
        uptown.addProperty("id", 2);
        uptown.addProperty("name", "Uptown Store");
        seed.getAsJsonArray("locations").add(uptown);
        JsonObject owner = seed.getAsJsonArray("employees").get(0).getAsJsonObject().deepCopy();
        owner.addProperty("id", 3);
        owner.addProperty("companyId", 2);
        seed.getAsJsonArray("employees").add(owner);
        seed.getAsJsonObject("settings").add("appVersion",
                JsonParser.parseString("{\"version\": \"1.1.0\", \"url\": \"https://example.com/velmeren-1.1.0.apk\"}"));
        Path file = Files.createTempFile("companies-seed", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, seed.toString().getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private ListView companyList() {
        waitUntil(() -> view(R.id.login_company_list_layout).isShown(), 20);
        return view(R.id.login_company_list_view);
    }

    /** Taps the company's row in the login dialog's list and waits for the sync to show a module. */
    private void pick(String name) {
        ListView list = companyList();
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                waitUntil(() -> moduleFragment() != null && moduleFragment().isAdded(), 60);
                return;
            }
        }
        throw new AssertionError("No company " + name);
    }

    private void tapUserProfile() {
        ListView menu = activity().findViewById(R.id.module_list);
        for (int i = 0; i < menu.getCount(); i++) {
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
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        button.performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 20);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void accountWithTwoCompaniesPicksOneFromTheList() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        ListView list = companyList();
        assertEquals(2, list.getCount());
        assertEquals("Uptown Store", list.getItemAtPosition(0));
        pick("Uptown Store");
        assertEquals(Integer.valueOf(2), UserSession.getInstance().getCurrentCompanyId());
        assertEquals("Uptown Store", DBCompany.currentCompany().name);
    }

    @Test
    public void userProfileSwitchesCompanyOrLogsOut() {
        logIn(OWNER_EMAIL, OWNER_PIN);
        pick("Velmeren Demo Store");
        tapUserProfile();
        pick("Uptown Store");
        assertEquals(Integer.valueOf(2), UserSession.getInstance().getCurrentCompanyId());

        tapUserProfile();
        companyList();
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
        assertEquals("CID: 1 | v1.0.0", title.getText().toString());
        List<String> captions = new ArrayList<>();
        for (int i = 1; i < ((ViewGroup) title.getParent()).getChildCount(); i++) {
            View button = ((ViewGroup) title.getParent()).getChildAt(i);
            if (button.getVisibility() == View.VISIBLE) {
                captions.add(((TextView) button).getText().toString());
            }
        }
        assertEquals(Arrays.asList("Open a support ticket", "Share screen", "Service", "Update", "Release notes",
                "Refer and earn", "Exit", "Restart", "About"), captions);
        AlertDialog answer = alertAfter(update);
        assertEquals("Version 1.1.0 is available: https://example.com/velmeren-1.1.0.apk", shadowOf(answer).getMessage().toString());

        AlertDialog about = alertAfter(infoButton(R.id.about_button));
        assertEquals("Velmeren", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0.0", shadowOf(about).getMessage().toString());
    }
}
