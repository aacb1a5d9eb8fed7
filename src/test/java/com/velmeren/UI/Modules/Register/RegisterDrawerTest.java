/*
 * Seeds one drawer for this device, opened a day earlier with $100, and checks the first charge
 * after login. Confirming the prompt closes that drawer and shows its report, Open drawer starts a
 * new one, and the Cash payment is tied to the new drawer. The test polls with waitUntil on both
 * the database and the popup's text rather than asserting at once.
 */
package com.velmeren.UI.Modules.Register;

import com.activeandroid.query.Select;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.UI.Modules.Register.Subpages.Drawer.CashRegisterPopup;
import com.velmeren.isskit.DB.SyncableEntity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A drawer left open since yesterday: the day's first sale closes it with its report and opens today's. */
public class RegisterDrawerTest extends RegisterTestBase {

    /** The seed with this device's drawer opened yesterday with $100. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject drawer = new JsonObject();
        drawer.addProperty("id", 1);
        drawer.addProperty("companyId", 1);
        drawer.addProperty("employeeId", 1);
        drawer.addProperty("deviceId", ICDevice.getDeviceId());
        // 86400000 ms is 24 hours, so the open time is one day before the test runs, formatted the
        // way sync dates are sent.
        drawer.addProperty("openDateTime", SyncableEntity.sSendDateFormatter.format(new Date(System.currentTimeMillis() - 86400000L)));
        drawer.addProperty("startUpCash", 100.0);
        drawer.addProperty("isDeleted", false);
        JsonArray drawers = new JsonArray();
        drawers.add(drawer);
        JsonObject seed = seed();
        // Sets this one drawer as the response for pos/cashregister/get, so after login it is the
        // active drawer with id 1.
        seed.add("pos/cashregister/get", drawers);
        return write(seed);
    }

    @Test
    public void yesterdaysDrawerClosesWithItsReportBeforeTheFirstSale() {
        logInAndSync();
        // Before any sale the stale drawer is still the active one.
        assertEquals(Integer.valueOf(1), DBCashRegister.getActiveCashRegister().id);
        DBOrder order = startOrder();
        clickCharge();
        // Confirms the dialog that Charge shows while yesterday's drawer is still open, which
        // leads to that drawer being closed.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK");

        final CashRegisterPopup popup = find(CashRegisterPopup.class);
        // Both conditions must hold. No active drawer means yesterday's was closed, and $100.00 is
        // its starting cash shown in the report.
        waitUntil(() -> DBCashRegister.getActiveCashRegister() == null && shownText(popup.getView(), "$100.00") != null, 30);
        // Reads row id 1 straight from the table, since getActiveCashRegister now returns null.
        DBCashRegister closed = new Select().from(DBCashRegister.class).where("id = ?", 1).executeSingle();
        assertNotNull(closed.closeDateTime);
        assertNotNull(shownText(popup.getView(), "Starting cash\u200A"));   // a form title ends with a hair space
        assertNotNull(shownText(popup.getView(), "Voids (0)\u200A"));

        clickText(popup.getView(), "Open drawer");
        // Done is pressed only after it is shown and enabled and a new drawer is active.
        waitUntil(() -> DBCashRegister.getActiveCashRegister() != null && shownText(popup.getView(), "Done") != null
                && shownText(popup.getView(), "Done").isEnabled(), 30);
        clickText(popup.getView(), "Done");
        pay("Cash");

        DBCashRegister today = DBCashRegister.getActiveCashRegister();
        // The new drawer is a different row that again starts with $100. The sale is linked to it
        // through mobileId.
        assertTrue(today.id != 1);
        assertEquals(100, today.startUpCash, 0.001);
        assertEquals(today.mobileId, reload(order).cashRegisterMobileId);
    }
}
