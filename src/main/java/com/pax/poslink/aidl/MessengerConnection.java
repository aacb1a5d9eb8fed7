/*
 * Holds one process-wide Messenger binding to the service action "com.pax.POSLinkMessengerService"
 * inside a chosen package. connect binds, and once Android calls onServiceConnected the Messenger
 * is stored and a what=1 message registers a reply Messenger whose handler does nothing with
 * replies. sendToService then forwards messages one way until disconnect unbinds and clears the
 * Messenger.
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

import com.pax.poslink.util.LogStaticWrapper;

public class MessengerConnection {
    private static MessengerConnection instance;
    private static String serviceAction = "com.pax.POSLinkMessengerService";
    private Context context;
    /**
     * bound follows bindService and unbindService, while connected follows onServiceConnected;
     * disconnect keys on bound so a binding still pending is released too.
     */
    private volatile boolean bound;
    private volatile boolean connected;
    private ConditionVariable ready;
    private Messenger serviceMessenger = null;
    private Messenger replyMessenger;
    private Handler handler;
    String successResult = "SUCC";
    String timeoutResult = "CONNECT TIMEOUT";
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceDisconnected");
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder ser) {
            LogStaticWrapper.getLog().d("AIDLM:onServiceConnected");
            serviceMessenger = new Messenger(ser);
            Message message = Message.obtain(null, 1);
            handler = new Handler() {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            replyMessenger = new Messenger(handler);
            message.replyTo = replyMessenger;
            sendToService(message);
            connected = true;
            ready.open();
        }
    };

    private MessengerConnection(Context context) {
        this.context = context;
    }

    /**
     * The single instance keeps the application context, not the caller's, so it can outlive the
     * activity or service that first asked for it.
     */
    public static synchronized MessengerConnection getInstance(Context context) {
        if (instance == null) {
            instance = new MessengerConnection(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns false rather than throwing when the service is not connected yet or after
     * disconnect, and also when the send fails remotely.
     */
    public boolean sendToService(Message payload) {
        try {
            if (serviceMessenger == null) {
                return false;
            }
            serviceMessenger.send(payload);
            return true;
        } catch (RemoteException e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return false;
        }
    }

    /**
     * Returns "SUCC" only when connected was already true by the time it is checked; the
     * ConditionVariable is opened on connection but not waited on here.
     */
    public String connect(String packageName) {
        ready = new ConditionVariable();
        if (connected) {
            return successResult;
        }
        Intent intent = new Intent();
        intent.setPackage(packageName);
        intent.setAction(serviceAction);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        bound = true;
        if (connected) {
            return successResult;
        } else {
            return timeoutResult;
        }
    }

    public void disconnect() {
        if (bound) {
            context.unbindService(serviceConnection);
            // Cleared so sendToService reports false until a later connect gets a new Messenger.
            serviceMessenger = null;
            bound = false;
            connected = false;
        }
    }

}
