package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;
import com.pax.us.pay.std.ecr.QChipBridge;
import com.pax.us.pay.std.ecr.QChipListener;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BroadPos Android QChip.
 *
 * This class is a singleton. It binds to the BroadPOS QChip AIDL service and sends
 * QChip requests to BroadPOS through AIDL communication.
 */
public class PaxQChipAIDL {

    public static final String JSON_KEY_QCHIP_MODE = "qchipMode";
    private QChipBridge qchipBridge;
    private Context context;
    private volatile boolean connected;
    private ServiceConnection serviceConnection;
    private ConditionVariable connectWait;
    private static PaxQChipAIDL instance;

    String successMessage = "SUCC";
    String connectTimeoutMessage = "CONNECT TIMEOUT";

    /**
     * private constructor so that just one instance could created.
     */
    private PaxQChipAIDL(Context context) {
        this.context = context;
    }

    /**
     * Get PaxQChipAIDL instance.
     *
     * @param context Caller's contex
     * @return {PaxQChipAIDL} PaxQChipAIDL object
     */
    public static synchronized PaxQChipAIDL getInstance(Context context) {
        if (instance == null) {
            instance = new PaxQChipAIDL(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Connect to BroadPOS Android service.
     *
     * @param callback Got result from broadPOS async
     */
    public void connect(final ConnectCallback callback) {
        connectWait = new ConditionVariable();
        if (connected) {
            callback.onConnect();
            return;

        }

        String packageName;
        try {
            packageName = findSingleQchipPackage(context);
        } catch (MultipleQchipException e) {

            callback.onError("ERROR:MULTIPLE BROADPOS NOT ALLOWED");
            return;
        }

        if (packageName.isEmpty()) {

            if (AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.poslink.aidl").isEmpty()) {

                callback.onError("ERROR:BROADPOS NOT FOUND");
            } else {

                callback.onError("ERROR:BROADPOS NOT SUPPORT.");
            }
            return;
        }

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");

                callback.onDisconnect(connected);

                //reset connected flag and unbind
                disconnect();

            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
                qchipBridge = QChipBridge.Stub.asInterface(service);

                connected = true;

                callback.onConnect();
            }
        };

        Intent intent = new Intent();

        intent.setAction("com.pax.us.std.ecr.aidl.qchip");
        intent.setPackage(packageName);

        boolean bindSuccess = context.bindService(intent, serviceConnection,
                Context.BIND_AUTO_CREATE);

        if (!bindSuccess) {
            context.unbindService(serviceConnection);

            callback.onError("ERROR:BROADPOS NOT SUPPORT.");
        }
    }

    /**
     * Find the BroadPOS QChip application package name.
     *
     * @return String installed brodPOS package, return empty string if not installed.
     * @throws MultipleQchipException there are two or more qchip apps installed
     */
    static String findSingleQchipPackage(Context context) throws MultipleQchipException {

        List<String> packages = AndroidUtil.lookForAppsWithAction(context, "com.pax.us.std.ecr.aidl.qchip");

        if (packages.size() == 1) {

            return packages.get(0);

        } else if (packages.size() > 1) {
            //MULTIPLE PACKAGES
            throw new MultipleQchipException();

        } else {
            //NO PACKAGE
            return "";
        }
    }

    /**
     * Sync call broadpos to do QChip.
     *
     * @param qchipMode QChip mode
     * @param listener  qchip listener, AIDL will handle connection and error message
     * @return String sync result, like SUCC and ERROR:xxx
     */
    public String doQchip(byte qchipMode, QChipListener listener) {

        try {
            LogStaticWrapper.getLog().d("Qchip mode:" + qchipMode);

            String qchipJson = buildQchipJson(qchipMode);

            String response = qchipBridge.doQChip(listener, qchipJson);

            if (TextUtils.isEmpty(response)) {

                return "ERROR:BROADPOS NOT SUPPORT.";

            } else if ("UNSUPPORT".equals(response)) {

                return "ERROR:BroadPOS does not support this Detect mode.";
            }

            return successMessage;

        } catch (RemoteException ex) {

            connected = false;

            return "ERROR: SERVICE CONNECT EXCEPTION";
        }
    }

    private String buildQchipJson(byte qchipMode) {

        JSONObject jo = new JSONObject();
        JSONObject jmsg = new JSONObject();

        try {

            jo.put(JSON_KEY_QCHIP_MODE, qchipMode);

            jmsg.put("msg", jo);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jmsg.toString();
    }

    /**
     * Stop Qchip operating.
     */
    public void stopQChip() {

        if (qchipBridge == null) {
            return;
        }

        try {
            qchipBridge.stopQChip("");

        } catch (RemoteException ex) {

            connected = false;

            ex.printStackTrace();
        }
    }

    /**
     * Unbind the service if connected.
     */
    public synchronized void disconnect() {
        if (!connected) {
            return;
        }

        LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
        connected = false;

        context.unbindService(serviceConnection);
    }

    /**
     * Connection callback as below:
     * onConnect(): reslut of connect
     * onDisconnect(): result of disconnect, disconnect may happend after connected
     * onError(): error result of connect
     */
    public interface ConnectCallback {
        void onConnect();

        void onDisconnect(boolean userdisconnect);

        void onError(String reason);
    }

}
