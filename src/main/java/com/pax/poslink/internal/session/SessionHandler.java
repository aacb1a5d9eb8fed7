/*
 * Logs an error naming the session's owner and connection type when SessionManager's watchdog
 * reports it overdue.
 */
package com.pax.poslink.internal.session;

import com.pax.poslink.util.LogStaticWrapper;

public class SessionHandler {

    void onTimeout(SessionManager.Session session) {
        LogStaticWrapper.getLog().e("ProcessTrans session of PosLink " + session.getOwner() + " over "
                + session.getCommSetting().getType() + " has not finished in time");
    }
}
