/*
 * Keeps a bound, two-way Android Messenger link to a payment service found by
 * PaxAIDLConnection.findBroadPosPackage, so a request can be sent and its reply awaited while the
 * service pushes events to an AIDLCallback. connect binds and waits on the ConditionVariable until
 * onServiceConnected registers a reply Messenger with message what=1. doCommunication sends what=2
 * and blocks on the same ConditionVariable until the handler gets what=4 or the service drops.
 * Replies 3, 5, 6, 7 and 8 arrive on the handler in between and are routed to the callback or to
 * parseVersionInfo.
 */
package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.pax.poslink.internal.DeviceUtils;
import com.pax.poslink.util.AndroidUtil;
import com.pax.poslink.util.LogStaticWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message codes come from the 'what' field: 1 registers the reply Messenger, 2 carries a request,
 * 3 and 8 go both ways as events and input-area prompts, 4 is the final response, 5 is version
 * info, 6 is forward and 7 is fail.
 */
public class AIDLCallbackConnection implements IAIDLConnection {
    private Context context;
    private ConnectParam connectParam;
    private AIDLCallback callback;
    /**
     * Set on the binder callback thread and read by the thread calling connect, so it is volatile.
     */
    private volatile boolean connected;
    /**
     * Shared by connect and doCommunication; connect replaces it on every call, so doCommunication
     * needs connect to have run first or it meets a null.
     */
    private ConditionVariable ready;
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    /**
     * Filled only from the "version_name" key of a what=5 reply; stays 0 until one arrives and is
     * passed to every MessageSender built for a what=3 event.
     */
    private int version;
    public static class ConnectParam {
        private String serviceAction;
        public ConnectParam(String serviceAction) {
            this.serviceAction = serviceAction;
        }
        public String getServiceActionID(){
            return serviceAction;
        }
    }

    public static class MessageSender {
        private Messenger messenger;
        private int versionCode;
        public MessageSender(Messenger messenger) {
            this.messenger = messenger;
        }

        public MessageSender(Messenger messenger, int versionCode) {
            this.messenger = messenger;
            this.versionCode = versionCode;
        }

        /**
         * Answers the service with what=3, putting the text in "MSG_JSON" and the state in
         * "MSG_STATE"; a RemoteException is logged and not rethrown.
         */
        public void send(String state, String extra) {
            try {
                Message message = createMessage(3, extra);
                message.getData().putString("MSG_STATE", state);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        public int getVersionCode() {
            return versionCode;
        }

        /**
         * Drops the reply without error when the service's version is lower than the one required,
         * for example service 2 with versionCode 3 sends nothing.
         */
        public void send(String state, String extra, int versionCode) {
            if (this.versionCode < versionCode) {  // service version is below the required version
                return;
            }
            try {
                Message message = createMessage(3, extra);
                message.getData().putString("MSG_STATE", state);
                messenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
            }
        }

        /**
         * Uses what=8, with right in "MSG_JSON" and left in "MSG_STATE"; returns false without
         * sending unless the last version reply set support_area to true.
         */
        public boolean sendInputArea(String left, String right) {
            try {
                if (!supportArea) {
                    return false;
                }
                Message message = createMessage(8, right);
                message.getData().putString("MSG_STATE", left);
                messenger.send(message);
                return true;
            } catch (RemoteException e) {
                e.printStackTrace();
                LogStaticWrapper.getLog().exceptionLog(e);
                return false;
            }
        }

    }
    /**
     * Static, so the last version reply read by any instance decides sendInputArea for all
     * MessageSenders.
     */
    private static boolean supportArea;
    private Handler handler;
    private String response;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDL:onServiceDisconnected");
            // Opening ready here releases a doCommunication waiting on a response, which then
            // reports a connection error instead of parsing.
            disconnected = true;
            ready.open();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder ser) {
            LogStaticWrapper.getLog().d("AIDL:onServiceConnected");
            connected = true;
            disconnected = false;
            serviceMessenger = new Messenger(ser);
            Message message = Message.obtain(null, 1);
            // Created on the binder callback thread; messages sent to replyMessenger are handled
            // on the thread of the Looper that Handler() picks up here.
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    switch (msg.what) {
                        case 4:
                            response = msg.getData().getString("MSG_JSON");
                            // Wakes doCommunication only after response is stored, so it never
                            // parses the value from before this reply.
                            ready.open();
                            break;
                        case 3:
                            callback.onEvent(msg.getData().getString("MSG_JSON"), new MessageSender(serviceMessenger, version));
                            break;
                        case 6:
                            callback.onForward(msg.getData().getString("MSG_JSON"));
                            break;
                        case 7:
                            callback.onFail(msg.getData().getString("MSG_JSON"));
                            break;
                        case 5:
                            parseVersionInfo(msg.getData().getString("MSG_JSON"));
                            break;
                        case 8:
                            callback.onNotify(msg.getData().getString("MSG_JSON"));
                            break;
                        default:
                            break;
                    }
                }
            };
            replyMessenger = new Messenger(handler);
            message.replyTo = replyMessenger;
            // Registration must reach the service before ready opens, so the service knows where
            // to send events for the first request.
            sendMessage(message);
            ready.open();
        }
    };
    public interface AIDLCallback {
        void onEvent(String notification, MessageSender sender);
        void onForward(String json);
        void onFail(String json);
        void onNotify(String message);
    }

    AIDLCallbackConnection(Context context, ConnectParam connectParam, String targetPackage, AIDLCallback callback) {
        this.context = context;
        this.connectParam = connectParam;
        this.callback = callback;
        PaxAIDLConnection.setTargetPackage(targetPackage);
    }
    /**
     * Returns "SUCC" at once when already connected; otherwise binds and waits up to timeout
     * milliseconds, returning "SUCC" if onServiceConnected ran in time and "CONNECT TIMEOUT" if
     * not.
     */
    public String connect(int timeout) {
        String packageName;
        ready = new ConditionVariable();
        if (connected) {
            return "SUCC";
        }
        try {
            packageName = PaxAIDLConnection.findBroadPosPackage(context);
        } catch (MultiBroadPosException e) {
            e.printStackTrace();
            return "ERROR:MULTIPLE BROADPOS NOT ALLOWED";
        }
        if (TextUtils.isEmpty(packageName)) {
            return "ERROR:BROADPOS NOT FOUND";
        }

        Intent intent = new Intent();
        intent.setAction(connectParam.getServiceActionID());
        intent.setPackage(packageName);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        ready.block(timeout);
        if (connected) {
            return "SUCC";
        } else {
            context.unbindService(serviceConnection);
            connected = false;
            return "CONNECT TIMEOUT";
        }
    }

    private void sendMessage(Message request) {
        try {
            serviceMessenger.send(request);
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            disconnected = true;
            ready.open();
        }
    }
    private volatile boolean disconnected = false;
    @Override
    public String doCommunication(String request) {
        // Closed before sending so the block below waits for this request's reply rather than
        // passing on an earlier open.
        ready.close();
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("msg", request);
            // The request goes out as JSON with "msg" holding the caller's text, "version" set to
            // "1" and "app_unique" set to this app's package name.
            putHeaders(reqJson);
            sendMessage(createMessage(2, reqJson.toString()));
            // Blocks with no time limit; it returns only when the handler gets what=4, the
            // service disconnects or the send fails.
            ready.block();
            if (disconnected) {
                return "ERROR: SERVICE CONNECT EXCEPTION";
            }
            // The reply must be JSON with a "msg" string; otherwise the JSONException below yields
            // "ERROR:JSON ERROR".
            JSONObject responseJson = new JSONObject(response);
            return responseJson.getString("msg");
        } catch (JSONException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            return "ERROR:JSON ERROR";
        }
    }

    private static Message createMessage(int type, String json) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.getData().putString("MSG_JSON", json);
        return msg;
    }

    @Override
	public void disconnect() {
		// Clears the debug flag that findBroadPosPackage reads to choose between several installed
		// services.
		DeviceUtils.setDebugEnabled(false);
        if (connected) {
			LogStaticWrapper.getLog().d("PaxAIDLConn:disconnect");
            context.unbindService(serviceConnection);
            connected = false;
        }
    }

    private void putHeaders(JSONObject json) throws JSONException {
        json.put("version", "1");
        json.put("app_unique", AndroidUtil.getPackageName(context));
    }


    /**
     * Reads support_area and version_name from the service's version reply.
     */
    private void parseVersionInfo(String response) {
        // Reset first, so a reply missing support_area, or failing to parse, leaves area input
        // turned off.
        supportArea = false;

        try {
            JSONObject resp = new JSONObject(response);
            if (resp.has("support_area")) {
                if (!TextUtils.isEmpty(resp.optString("support_area"))) {
                    // The key is read as a JSON boolean only when its text is not empty, so ""
                    // leaves supportArea false.
                    supportArea = resp.getBoolean("support_area");
                }
            }

            if (resp.has("version_name")) {
                version = resp.optInt("version_name");
            }
            LogStaticWrapper.getLog().v("BroadPOSVersion: " + version);
        } catch (JSONException e) {
        }
    }
}
