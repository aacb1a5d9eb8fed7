/*
 * Hosts the login dialog, the module menu and the module on screen, and drives synchronisation
 * around them. A successful login starts a full sync. That sync ends when the manager stops, when
 * its scenario can't be built, or when a task fails and the manager pauses. After a stop or a
 * build error the module menu and default module are shown, and a short sync then repeats on a
 * timer. Broadcast receivers registered in onCreate let other code switch modules, show the last
 * sync error or force a logout. mIsInitialSyncRunning and mIsShortSyncScheduled are the shared
 * flags that keep these paths apart. logout clears both flags, the session and the modules, and
 * shows login again.
 */
package com.velmeren.UI.RootPage;

import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velmeren.Configuration.Module;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Login.LoginDialogFragment;
import com.velmeren.UI.Login.LoginFragment;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.RootPage.Sync.SyncScenarioFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RootActivity extends Activity implements LoginDialogFragment.EventListener, InfoPopUpWindow.EventListener {
    /**
     * All delayed and posted work runs on the main thread through this handler; onDestroy drops
     * whatever is still pending.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by activateModule and read by onBackPressed; logout clears it.
     */
    private Module mCurrentModule;
    /**
     * True from startSync until the full sync stops, its scenario fails to build, or logout runs.
     * The receivers check it so that only the end of the first sync after login shows the menu.
     */
    private boolean mIsInitialSyncRunning;
    /**
     * Kept for every failed task, not just during the initial sync, so it can be shown later on
     * request.
     */
    private String mLastSyncError;
    /**
     * True while the short-sync timer cycle is active; the async callback and the interval
     * receiver both check it.
     */
    private boolean mIsShortSyncScheduled;

    private final Runnable mShortSyncRunnable = new Runnable() {
        @Override
        public void run() {
            // A scenario is only built when nothing is syncing, so short syncs never overlap a
            // running sync.
            if (SyncManager.getInstance().getState() != SyncManager.State.RUNNING) {
                ICSyncScenario.createScenarioAsync(ICSyncScenario.ScenarioType.ShortSync, new Callback<SyncScenario>() {
                    @Override
                    public void onSuccess(SyncScenario scenario) {
                        // Checked again because the scenario arrives asynchronously: stopShortSync
                        // or another sync may have happened in the meantime.
                        if (mIsShortSyncScheduled && SyncManager.getInstance().getState() != SyncManager.State.RUNNING) {
                            SyncManager.getInstance().addSyncScenario(scenario);
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        LogManager.log(exception);
                    }
                });
            }
            // The runnable always reschedules itself, whether or not a sync was added; only
            // stopShortSync ends the cycle.
            scheduleShortSync();
        }
    };

    private final BroadcastReceiver mSyncIntervalDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // scheduleShortSync removes the pending run first, so a new interval restarts the
            // countdown from now; when no cycle is active nothing is started.
            if (mIsShortSyncScheduled) {
                scheduleShortSync();
            }
        }
    };

    private final BroadcastReceiver mActivateModuleReceiver = new BroadcastReceiver() {
        @Override
        @SuppressWarnings("unchecked")
        public void onReceive(Context context, Intent intent) {
            Module.Type type = (Module.Type) intent.getSerializableExtra(Module.ACTIVATE_MODULE_KEY_FOR_TYPE);
            // The requested type is first mapped to the current company's variant; a missing type
            // or a type with no module does nothing.
            Module module = type == null ? null : Module.getModuleByType(Module.getTypeForCompany(type));
            if (module != null) {
                activateModule(module, (Map<String, Object>) intent.getSerializableExtra(Module.ACTIVATE_MODULE_USER_INFO));
            }
        }
    };

    private final BroadcastReceiver mSyncDidStopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the first stop after startSync counts; the stops of later short syncs are
            // ignored here.
            if (mIsInitialSyncRunning) {
                mIsInitialSyncRunning = false;
                showDefaultModule();
                scheduleShortSync();
            }
        }
    };

    private final BroadcastReceiver mSyncTaskDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mLastSyncError = intent.getStringExtra("SYNC_ERROR_KEY");
            if (!mIsInitialSyncRunning) {
                return;
            }
            // The manager pauses on a task that can't be skipped only after this broadcast
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reached only if the failure paused the manager during the initial sync;
                    // stopping it ends that sync after the error is shown.
                    if (mIsInitialSyncRunning && SyncManager.getInstance().getState() == SyncManager.State.PAUSED) {
                        displayLastSyncError();
                        SyncManager.getInstance().stop();
                    }
                }
            });
        }
    };

    private final BroadcastReceiver mDisplayLastSyncErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            displayLastSyncError();
        }
    };

    private final BroadcastReceiver mForceLogoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logout touches views and fragments, so it is posted to the main thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    logout();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        findViewById(R.id.info_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InfoPopUpWindow popup = new InfoPopUpWindow(RootActivity.this);
                popup.setListener(RootActivity.this);
                popup.showAsDropDown(view);
            }
        });
        ((ListView) findViewById(R.id.module_list)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Module module = (Module) parent.getItemAtPosition(position);
                // The user-profile entry has no module page of its own; it reopens login at the
                // company list.
                if (module.type == Module.Type.USER_PROFILE) {
                    showLogin(LoginFragment.State.COMPANY_LIST);
                } else {
                    activateModule(module, null);
                }
            }
        });

        // The handler is replaced only when the current default is already a
        // DefaultExceptionHandler.
        if (Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(this));
        }

        // Each registration here has a matching removal in onDestroy; a receiver added to one must
        // be added to the other.
        BroadcastManager.observeBroadcast(true, Module.ACTIVATE_MODULE_BROADCAST, mActivateModuleReceiver);
        BroadcastManager.observeBroadcast(true, "SYNC_DID_STOP", mSyncDidStopReceiver);
        BroadcastManager.observeBroadcast(true, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);
        BroadcastManager.observeBroadcast(true, Module.DISPLAY_LAST_SYNC_ERROR, mDisplayLastSyncErrorReceiver);
        BroadcastManager.observeBroadcast(true, "FORCE_LOGOUT_REQUESTED", mForceLogoutReceiver);
        BroadcastManager.observeBroadcast(true, "SYNC_INTERVAL_DID_CHANGE", mSyncIntervalDidChangeReceiver);

        // A login dialog restored by the fragment manager gets this activity as its listener
        // again; a fresh start without saved state opens a new one.
        Fragment loginDialog = getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG);
        if (loginDialog instanceof LoginDialogFragment) {
            ((LoginDialogFragment) loginDialog).setListener(this);
        } else if (savedInstanceState == null) {
            showLogin(LoginFragment.State.DEFAULT);
        }
    }

    @Override
    protected void onDestroy() {
        BroadcastManager.observeBroadcast(false, Module.ACTIVATE_MODULE_BROADCAST, mActivateModuleReceiver);
        BroadcastManager.observeBroadcast(false, "SYNC_DID_STOP", mSyncDidStopReceiver);
        BroadcastManager.observeBroadcast(false, "SYNC_TASK_DID_FAIL", mSyncTaskDidFailReceiver);
        BroadcastManager.observeBroadcast(false, Module.DISPLAY_LAST_SYNC_ERROR, mDisplayLastSyncErrorReceiver);
        BroadcastManager.observeBroadcast(false, "FORCE_LOGOUT_REQUESTED", mForceLogoutReceiver);
        BroadcastManager.observeBroadcast(false, "SYNC_INTERVAL_DID_CHANGE", mSyncIntervalDidChangeReceiver);
        // Passing null removes every pending runnable and message, including the short-sync timer
        // and posted logouts.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // While a module page is loaded, Back goes only to that page and never reaches the
        // activity.
        if (mCurrentModule != null && mCurrentModule.isModulePageFragmentLoaded()) {
            mCurrentModule.getModulePageFragment().onBackPressed();
            return;
        }
        super.onBackPressed();
    }

    private void showLogin(LoginFragment.State state) {
        // Nothing happens while a dialog with this tag is still attached, so login is never shown
        // twice.
        if (getFragmentManager().findFragmentByTag(LoginDialogFragment.TAG) != null) {
            return;
        }
        LoginDialogFragment loginDialog = new LoginDialogFragment();
        loginDialog.setListener(this);
        loginDialog.setLoginFragmentInitialState(state);
        loginDialog.show(getFragmentManager(), LoginDialogFragment.TAG);
    }

    public void logout() {
        LogManager.log("Logging out");
        // Clearing the flag first makes any later sync callbacks ignore the sign-out.
        mIsInitialSyncRunning = false;
        stopShortSync();
        // Both sync paths are stopped before the session closes.
        SyncManager.getInstance().stop();
        UserSession.getInstance().close();
        Module.resetAll();
        Module.reloadEnabledModules();
        mCurrentModule = null;
        findViewById(R.id.module_menu).setVisibility(View.GONE);

        Fragment shownFragment = getFragmentManager().findFragmentById(R.id.module_container);
        if (shownFragment != null) {
            // The removal allows state loss because logout can come from a broadcast or dialog
            // callback after the state is saved.
            getFragmentManager().beginTransaction().remove(shownFragment).commitAllowingStateLoss();
        }
        showLogin(LoginFragment.State.DEFAULT);
    }

    private void scheduleShortSync() {
        // Removing the pending run first keeps at most one short sync queued.
        mHandler.removeCallbacks(mShortSyncRunnable);
        mIsShortSyncScheduled = true;
        // The delay comes from settings in milliseconds; without a stored value it is 900000,
        // which is 15 minutes.
        mHandler.postDelayed(mShortSyncRunnable, Settings.getInt("SYNC_INTERVAL_KEY", 900000));
    }

    private void stopShortSync() {
        mIsShortSyncScheduled = false;
        mHandler.removeCallbacks(mShortSyncRunnable);
    }

    private void startSync() {
        // The timer is stopped during the full sync and restarted only when that sync ends or
        // fails to build.
        stopShortSync();
        mIsInitialSyncRunning = true;
        ICSyncScenario.createScenarioAsync(ICSyncScenario.ScenarioType.FullSync, new Callback<SyncScenario>() {
            @Override
            public void onSuccess(SyncScenario scenario) {
                // A logout or a closing activity during the async build makes the scenario
                // obsolete, so it is dropped.
                if (!mIsInitialSyncRunning || isFinishing()) {
                    return;
                }
                // The progress page replaces the module on screen before the manager gets the
                // scenario.
                getFragmentManager().beginTransaction()
                        .replace(R.id.module_container, new SyncScenarioFragment())
                        .commitAllowingStateLoss();
                SyncManager.getInstance().addSyncScenario(scenario);
            }

            @Override
            public void onError(Exception exception) {
                LogManager.log(exception);
                // Posted to the main thread. If the scenario can't be built, the app falls back to
                // the modules and the short-sync cycle, as a finished sync would.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mIsInitialSyncRunning) {
                            mIsInitialSyncRunning = false;
                            showDefaultModule();
                            scheduleShortSync();
                        }
                    }
                });
            }
        });
    }

    private void showDefaultModule() {
        Module.reloadEnabledModules();
        List<Module> menuModules = new ArrayList<>();
        for (Module enabledModule : Module.getEnabledModules()) {
            // The menu lists modules that have a page, plus the user-profile entry used to switch
            // company.
            if (enabledModule.fragmentClass != null || enabledModule.type == Module.Type.USER_PROFILE) {
                menuModules.add(enabledModule);
            }
        }
        ((ListView) findViewById(R.id.module_list)).setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, menuModules));
        findViewById(R.id.module_menu).setVisibility(View.VISIBLE);
        Module module = null;
        // Picks the first default type that maps to a module for this company. Example: if the
        // first default type has no module and the second does, the second is shown.
        for (Module.Type type : Module.Type.getDefaultTypes()) {
            module = Module.getModuleByType(Module.getTypeForCompany(type));
            if (module != null) {
                break;
            }
        }
        if (module == null) {
            // Fallback when no default type matches: the first enabled module with a page,
            // skipping settings. With none, the menu shows but no module opens.
            for (Module enabledModule : Module.getEnabledModules()) {
                if (enabledModule.fragmentClass != null && enabledModule.type != Module.Type.SETTINGS) {
                    module = enabledModule;
                    break;
                }
            }
        }
        if (module != null) {
            activateModule(module, null);
        }
    }

    private void activateModule(Module module, Map<String, Object> data) {
        LogManager.log("Module activated: %s", module.type);
        mCurrentModule = module;
        module.showModuleFragmentInRootActivity(this, data);
    }

    private void displayLastSyncError() {
        // Null or empty errors show nothing.
        if (!TextUtils.isEmpty(mLastSyncError)) {
            ICAlertDialog.error(mLastSyncError);
        }
    }

    @Override
    public void onLoginSuccess(LoginDialogFragment loginDialog) {
        loginDialog.dismissAllowingStateLoss();
        // The switch is announced before the full sync for the new company starts.
        BroadcastManager.sendBroadcast(new Intent("COMPANY_DID_SWITCH_EVENT"));
        startSync();
    }

    @Override
    public void onCompanySelected(LoginDialogFragment loginDialog) {
        // The running sync stops before the company changes, and listeners are told a switch is
        // coming.
        SyncManager.getInstance().stop();
        BroadcastManager.sendBroadcast(new Intent("COMPANY_WILL_SWITCH_EVENT"));
    }

    @Override
    public void onCompanyListCancel(LoginDialogFragment loginDialog) {
        loginDialog.dismissAllowingStateLoss();
        // The dismissal must finish before logout, because showLogin skips showing while a dialog
        // with the login tag is still attached.
        getFragmentManager().executePendingTransactions();
        logout();
    }

    @Override
    public void onSupportButtonPressed() {
        showInfoWebView(InfoWebViewDialog.Type.Support);
    }

    @Override
    public void onUpdateButtonPressed() {
        UpdateHelper.checkForUpdates(new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject newerVersion) {
                // A null result means no newer version exists.
                if (newerVersion == null) {
                    ICAlertDialog.notify(getString(R.string.app_name), getString(R.string.app_up_to_date_format, LocalizationManager.getAppVersion()));
                } else {
                    ICAlertDialog.notify(getString(R.string.app_name), getString(R.string.app_update_available_format,
                            newerVersion.optString(UpdateHelper.VERSION_KEY), newerVersion.optString(UpdateHelper.URL_KEY)));
                }
            }

            @Override
            public void onError(Exception exception) {
                ICAlertDialog.error(exception.getMessage());
            }
        });
    }

    @Override
    public void onReleaseNotesButtonPressed() {
        showInfoWebView(InfoWebViewDialog.Type.ReleaseNotes);
    }

    @Override
    public void onServiceButtonPressed() {
    }

    @Override
    public void onReferButtonPressed() {
        showInfoWebView(InfoWebViewDialog.Type.ReferAndEarn);
    }

    @Override
    public void onExitButtonPressed() {
        finish();
    }

    @Override
    public void onRestartButtonPressed() {
        // A restart is scheduled before finish, so the activity comes back after closing.
        DefaultExceptionHandler.scheduleActivityForRestart(this);
        finish();
    }

    @Override
    public void onAboutButtonPressed() {
        ICAlertDialog.notify(getString(R.string.app_name), getString(R.string.app_version_format, LocalizationManager.getAppVersion()));
    }

    @Override
    public void onSelfOrderingSelected() {
        // Looked up by the type as is, without the company mapping used elsewhere; if no such
        // module exists, nothing happens.
        Module module = Module.getModuleByType(Module.Type.SELF_ORDERING);
        if (module != null) {
            activateModule(module, null);
        }
    }

    private void showInfoWebView(InfoWebViewDialog.Type type) {
        // The type's name doubles as the fragment tag.
        new InfoWebViewDialog().setType(type).show(getFragmentManager(), type.name());
    }
}
