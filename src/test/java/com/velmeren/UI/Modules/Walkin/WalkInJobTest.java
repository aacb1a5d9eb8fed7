package com.velmeren.UI.Modules.Walkin;

import android.app.Fragment;

import com.activeandroid.query.Select;
import com.google.gson.JsonObject;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.SubContactEditDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import org.junit.Test;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;

/** The walk-in kiosk: a customer fills the walk-in form and checks in; the check-in joins the queue and reaches the server. */
public class WalkInJobTest extends AppTestBase {

    /** The page shown on top of the walk-in page's navigation. */
    public static ICFragment top(Fragment page) {
        // The page must hold a NavigationFragment in walk_in_container, or the cast throws
        // ClassCastException.
        return ((NavigationFragment) page.getChildFragmentManager().findFragmentById(R.id.walk_in_container)).getTopFragment();
    }

    /**
     * The views at the given ids are taken to be string form items, so any other view type fails
     * the cast at runtime.
     */
    @SuppressWarnings("unchecked")
    private static void fill(Fragment form, int id, String value) {
        ((FormItem<String>) form.getView().findViewById(id)).setValue(value);
    }

    /** A service business: its short sync puts the walk-in check-ins. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        seed.getAsJsonArray("locations").get(0).getAsJsonObject().addProperty("businessCategoryId", 29);
        return write(seed);
    }

    /** Logs in to the walk-in setup and takes Grace Hopper's walk-in form; waits until the page lists her sub contacts. */
    private Fragment newCustomer() {
        // Stored before logIn so that the login runs under the walk-in configuration.
        Settings.putString("APP_CONFIG", "walkin");
        logIn(OWNER_EMAIL, OWNER_PIN);
        final Module module = Module.getModuleByType(Module.Type.WALK_IN);
        // Waits until the module page is attached and has a view, because top and findViewById
        // below need a non-null view.
        waitUntil(() -> module.getModulePageFragment().isAdded() && module.getModulePageFragment().getView() != null, 60);
        Fragment page = module.getModulePageFragment();

        top(page).getNavigationItem().getRightButton().performClick();
        // idle lets the pending fragment transaction run, so top(page) then returns the
        // new-customer form and not the list page.
        idle();
        ICFragment form = top(page);
        fill(form, R.id.first_name, "Grace");
        fill(form, R.id.last_name, "Hopper");
        fill(form, R.id.cell_phone, "5185550177");
        form.getNavigationItem().getRightButton().performClick();
        idle();
        // The method reference fixes the button when it is created, so the page view must already
        // exist here; the wait then lasts until saving the form shows the button.
        waitUntil(page.getView().findViewById(R.id.check_in_button)::isShown, 20);
        return page;
    }

    @Test
    public void newCustomerChecksInToTheQueueAndTheCheckInNamesTheCustomerOnceItIsSent() {
        Fragment page = newCustomer();
        page.getView().findViewById(R.id.check_in_button).performClick();
        idle();

        // Customers are found by first name, and executeSingle takes the first matching row.
        DBCustomer grace = new Select().from(DBCustomer.class).where("firstName = ?", "Grace").executeSingle();
        DBWalkInCustomer checkIn = new Select().from(DBWalkInCustomer.class).executeSingle();
        assertEquals(grace.mobileId, checkIn.customerMobileId);
        // status is an Integer, so the expected id is boxed so that assertEquals compares two
        // objects.
        assertEquals(Integer.valueOf(DBWalkInCustomer.CheckInStatus.Waiting.getStatusId()), checkIn.status);
        // The row is read again on each poll so that the synced flag reflects the current
        // database, not a stale copy.
        waitUntil(() -> new Select().from(DBWalkInCustomer.class).<DBWalkInCustomer>executeSingle().isSynced(), 20);

        // Grace is queried again inside the condition, so the id compared is the one in the
        // database at the moment of each check.
        runShortSync(() -> standInHas("location/walkin/customers", "customerId",
                String.valueOf(new Select().from(DBCustomer.class).where("firstName = ?", "Grace").<DBCustomer>executeSingle().id)));
    }

    @Test
    public void ownerAddsASubContact() {
        Fragment page = newCustomer();
        // On the customer page the right button now opens the sub contact dialog, not the
        // new-customer form.
        top(page).getNavigationItem().getRightButton().performClick();
        idle();
        SubContactEditDialog dialog = find(SubContactEditDialog.class);
        // The dialog keeps its form on its own navigation in R.id.container, separate from the
        // walk-in page's stack.
        ICFragment form = ((NavigationFragment) dialog.getChildFragmentManager().findFragmentById(R.id.container)).getTopFragment();
        fill(form, R.id.first_name, "Ada");
        fill(form, R.id.last_name, "Hopper");
        fill(form, R.id.cell_phone, "5185550178");
        form.getNavigationItem().getRightButton().performClick();

        waitUntil(() -> new Select().from(DBCustomer.class).where("firstName = ?", "Ada").exists(), 20);
        DBCustomer grace = new Select().from(DBCustomer.class).where("firstName = ?", "Grace").executeSingle();
        DBCustomer ada = new Select().from(DBCustomer.class).where("firstName = ?", "Ada").executeSingle();
        // The sub contact is linked by mobile id: Ada's parentCustomerMobileId must equal Grace's
        // mobileId.
        assertEquals(grace.mobileId, ada.parentCustomerMobileId);
    }
}
