/*
 * Checks app start from the login dialog. A good login with sync closes the dialog and loads the
 * seeded data. An empty or wrong PIN leaves the dialog up with no user. The info popup's update
 * entry reports the running version as current, and the crash handler schedules a restart of
 * RootActivity. Login, sync and UI helpers come from AppTestBase.
 */
package com.velmeren.UI.RootPage;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.activeandroid.query.Select;
import com.velmeren.AppTestBase;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UserSession;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppStartTest extends AppTestBase {
    @Test
    public void logsInSyncsAndShowsTheDefaultModule() {
        // Before any login the login dialog is already attached.
        assertNotNull(activity().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        logInAndSync();

        assertNull(activity().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        assertEquals(Integer.valueOf(1), UserSession.getInstance().getCurrentUserId());
        // The counts check that the sync stored the seed's 2 categories, 4 products and 2
        // customers; the isGuest = 0 filter leaves out guest customers.
        assertEquals(2, new Select().from(DBCategory.class).count());
        assertEquals(4, new Select().from(DBProductService.class).count());
        assertEquals(2, new Select().from(DBCustomer.class).where("isGuest = 0").count());
        assertTrue(moduleFragment() instanceof RegisterFragment);
    }

    @Test
    public void missingOrWrongPinIsRefused() {
        logIn(OWNER_EMAIL, "");
        // An empty PIN is refused with a toast showing the credentials-required text.
        assertEquals(activity().getString(R.string.login_credentials_required), ShadowToast.getTextOfLatestToast());

        logIn(OWNER_EMAIL, "9999");
        // The wrong PIN is answered by the server later, so the test polls for the alert instead
        // of checking at once.
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 20);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity().getString(R.string.app_general_error), shadowOf(alert).getTitle().toString());
        // The server's message is shown after a "Server error: " prefix.
        assertEquals("Server error: Wrong user name, password or PIN", shadowOf(alert).getMessage().toString());
        assertNull(UserSession.getInstance().getCurrentUserId());
        assertNotNull(activity().getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG));
        // No module fragment is shown after the failed login.
        assertNull(shownFragment());
    }

    @Test
    public void updateSaysTheAppIsUpToDate() {
        logInAndSync();
        click(R.id.info_button);
        // The update button sits inside the info popup, so it is reached through the latest popup
        // window.
        shadowOf(activity().getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.update_button).performClick();
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }, 20);
        // Here the running version 1.0.0 is reported as current, while CompaniesAndInfoTest's seed
        // offers 1.1.0.
        assertEquals("The app is up to date (version 1.0.0).", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void crashHandlerSchedulesRootActivityToRestart() {
        // The time is taken before scheduling, so the alarm must come at least one second after
        // it.
        long now = System.currentTimeMillis();
        DefaultExceptionHandler.scheduleActivityForRestart(activity());

        AlarmManager alarmManager = (AlarmManager) activity().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() >= now + 1000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(RootActivity.class.getName(), restart.getComponent().getClassName());
        // Both flags must be set so that the restart starts RootActivity in a fresh task that
        // replaces the old one.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
