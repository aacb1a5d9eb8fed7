/*
 * Finds the one installed payment service that answers the action "com.pax.us.std.poslink.aidl",
 * binds to it through the POSLinkBridge AIDL interface and forwards JSON-wrapped requests as
 * blocking binder calls. connect also opens the shared MessengerConnection to the same package,
 * which carries only the one-way cancel message. The static targetPackage, which
 * AIDLCallbackConnection can also set, pins which package is used; when it is empty the installed
 * apps and the debug flag decide.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pax.poslink.internal.DeviceUtils;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PaxAIDLConnection implements IAIDLConnection {
    public static final String FULL_INTEGRATION = "com.pax.us.pay.std.termlink";
    public static final String VANTIV = "com.pax.us.pay.std.vantiv";
    public static final String TRANSIT = "com.pax.us.pay.std.transit";
    public static final String SIERRA = "com.pax.us.pay.std.sierra";
    public static final String PACKAGE_P2PE = "com.pax.us.pay.std.broadpos.p2pe";
    public static final String NATIVE_RAPID_CONNECT = "com.pax.us.pay.native.rapidconnect";
    public static final String NATIVE_BRIDGE_COMM = "com.pax.us.pay.native.bridgecomm";
    private Context context;
    private volatile boolean bound;
    private volatile boolean connected;
    private ConditionVariable ready;
    private POSLinkBridge bridge;
    private MessengerConnection messengerConnection;


    /**
     * Packages kept only in debug mode and removed otherwise when more than one service answers
     * the action.
     */
    private static final List<String> supportedPackages = new ArrayList<String>() {
        {
            add(PACKAGE_P2PE);
            add(FULL_INTEGRATION);
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");

        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder ser) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            bridge = POSLinkBridge.Stub.asInterface(ser);
            connected = true;
            ready.open();
        }
    };

    /**
     * Static, so the last constructor or setTargetPackage call from either connection class
     * decides the package for all of them.
     */
    static String targetPackage = "";

    public PaxAIDLConnection(Context context, String targetPackage) {
        this.context = context;
        PaxAIDLConnection.targetPackage = targetPackage;
        messengerConnection = MessengerConnection.getInstance(context);
    }

    static void setTargetPackage(String packageName) {
        PaxAIDLConnection.targetPackage = packageName;
    }

    @Override
    public String connect(int timeout) {
        ready = new ConditionVariable();
        if (connected) {
            return "SUCC";
        }
        String packageName;
        try {
            packageName = findBroadPosPackage(context);
        } catch (MultiBroadPosException e) {
            e.printStackTrace();
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }
        if (TextUtils.isEmpty(packageName)) {
            return "ERROR:BROADPOS NOT FOUND";
        }

        Intent intent = new Intent();
        intent.setAction("com.pax.us.std.poslink.aidl");
        intent.setPackage(packageName);
        intent.putExtra("clientPackage", context.getPackageName());
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        // Waits up to timeout milliseconds for onServiceConnected; the messenger binding below
        // starts whether or not this one made it.
        ready.block(timeout);

        intent.setAction("com.pax.POSLinkMessengerService");

        messengerConnection.connect(packageName);

        if (connected) {
            return "SUCC";
        } else {
            return "CONNECT TIMEOUT";
        }
    }


    /**
     * Returns "" when nothing matches, and throws when several do and filtering leaves anything
     * but one. For example, three apps answering, two of them in supportedPackages: outside debug
     * the two are removed and the third is chosen, but in debug the two are kept and the call
     * throws.
     */
    static String findBroadPosPackage(Context context) throws MultiBroadPosException {
        String packageName = "";
        if (TextUtils.isEmpty(targetPackage)) {
            List<String> packageList = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl");
            if (packageList.size() == 1) {
                packageName = packageList.get(0);
            } else if (packageList.size() > 1) {
                if (DeviceUtils.isDebugEnabled()) {
                    packageList.retainAll(supportedPackages);
                } else {
                    packageList.removeAll(supportedPackages);
                }
                if (packageList.size() == 1) {
                    packageName = packageList.get(0);
                } else {
                    throw new MultiBroadPosException();
                }
            }
        } else {
            // A pinned package is used only when lookForApp reports it installed, with no check
            // that it answers the action.
            if (AndroidUtil.lookForApp(context, targetPackage)) {
                packageName = targetPackage;
            }
        }
        return packageName;
    }

    public String doCommunication(String request) {
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("msg", request);
            putHeaders(reqJson);
            // A synchronous binder call: the calling thread waits until the service returns the
            // reply JSON.
            String response = bridge.doTrans(reqJson.toString());
            JSONObject responseJson = new JSONObject(response);
            return responseJson.getString("msg");
        } catch (DeadObjectException e) {
            // DeadObjectException is a RemoteException and is handled the same way; clearing
            // connected makes the next connect bind again instead of returning "SUCC".
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (RemoteException e) {
            connected = false;
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR: SERVICE CONNECT EXCEPTION";
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR:JSON ERROR";
        }
    }

    /**
     * Makes up to three tries, sleeping 200 ms after each failed one, so a service that never
     * connected costs about 600 ms and returns false.
     */
    public boolean cancelTrans() {
        int retry = 3;
        boolean result = false;

        for (int i = 0; i < retry; i++) {
            // Sent as what=2 through the messenger binding, not the AIDL bridge, so it can reach
            // the service while doCommunication is still blocked in doTrans.
            result = messengerConnection.sendToService(createMessage(2));
            if (result) {
                return true;
            } else {
                SystemClock.sleep(200);
            }
        }
        return result;
    }

    private static Message createMessage(int type) {
        Message msg = Message.obtain();
        msg.what = type;
        return msg;
    }

    private void putHeaders(JSONObject json) throws JSONException {
        json.put("version", "1");
        json.put("app_unique", AndroidUtil.getPackageName(context));
    }

    /**
     * Passes the text to the bridge as it is, without the headers doCommunication adds, and
     * returns "" when the remote call fails.
     */
    public String sendMsg(String msg) {
        try {
            return bridge.sendMsg(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void disconnect() {
		DeviceUtils.setDebugEnabled(false);
        // Unbinds both the AIDL service and the shared messenger, so cancelTrans fails after this
        // until connect runs again.
        if (bound) {
			LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            messengerConnection.disconnect();
            connected = false;
            bound = false;
        }
    }
}
