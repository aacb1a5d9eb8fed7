/*
 * Keeps the session key, the current company id and the current user id in Settings under fixed
 * keys, behind one shared instance. A non-empty key means the session is open. Opening stores the
 * key and broadcasts an event; closing clears the key and the user id but keeps the company id.
 * Setting the company id also clears the current-company cache of DBCompany, which isResellerLogin
 * reads.
 */
package com.velmeren;

import android.content.Intent;
import android.text.TextUtils;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.Settings;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;

/** The signed-in session: its key for the web service, the current company and user; kept in the settings. */
public final class UserSession {
    private static final String SESSION_KEY = "USER_SESSION_KEY";
    private static final String CURRENT_COMPANY_ID_KEY = "USER_SESSION_COMPANY_ID";
    private static final String CURRENT_USER_ID_KEY = "USER_SESSION_USER_ID";
    private static final String SESSION_RESTORED_EVENT = "SESSION_RESTORED_EVENT";

    private static final UserSession sInstance = new UserSession();

    private UserSession() { }

    public static UserSession getInstance() {
        return sInstance;
    }

    public String getSessionKey() {
        return Settings.getString(SESSION_KEY);
    }

    public boolean isOpened() {
        return !TextUtils.isEmpty(getSessionKey());
    }

    public void open(String sessionKey) {
        Settings.putString(SESSION_KEY, sessionKey);
        LogManager.log("Session opened");
        // Broadcasts an intent whose action is SESSION_RESTORED_EVENT.
        BroadcastManager.sendBroadcastOnMainThread(new Intent(SESSION_RESTORED_EVENT));
    }

    public void close() {
        // The company id is left in place, so getCurrentCompanyId still returns it after closing.
        Settings.putString(SESSION_KEY, null);
        Settings.putInt(CURRENT_USER_ID_KEY, 0);
        LogManager.log("Session closed");
    }

    public Integer getCurrentCompanyId() {
        // Unlike the user id, a company id that was never set reads as 0, not null.
        return Settings.getInt(CURRENT_COMPANY_ID_KEY, 0);
    }

    public void setCurrentCompanyId(Integer companyId) {
        Settings.putInt(CURRENT_COMPANY_ID_KEY, companyId == null ? 0 : companyId);
        DBCompany.clearCurrentCompanyCache();
    }

    public Integer getCurrentUserId() {
        int userId = Settings.getInt(CURRENT_USER_ID_KEY, 0);
        // 0 is stored to mean no user, so it reads back as null, and a real user id of 0 cannot be
        // held.
        return userId == 0 ? null : userId;
    }

    public void setCurrentUserId(Integer userId) {
        Settings.putInt(CURRENT_USER_ID_KEY, userId == null ? 0 : userId);
    }

    /** Signed in with a reseller's own account rather than a merchant's. */
    public boolean isResellerLogin() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isReseller;
    }
}
