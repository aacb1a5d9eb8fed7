package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the payment service bound with the action "com.pax.us.std.poslink.aidl":
 * doTrans carries one JSON-wrapped request and returns the JSON reply; sendMsg passes a text
 * through as it is.
 */
public interface POSLinkBridge extends IInterface {
    String doTrans(String request) throws RemoteException;

    String sendMsg(String msg) throws RemoteException;

    abstract class Stub extends Binder implements POSLinkBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.POSLinkBridge";
        static final int TRANSACTION_doTrans = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static POSLinkBridge asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof POSLinkBridge) {
                return (POSLinkBridge) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_doTrans:
                case TRANSACTION_sendMsg: {
                    data.enforceInterface(DESCRIPTOR);
                    String arg = data.readString();
                    String result = code == TRANSACTION_doTrans ? doTrans(arg) : sendMsg(arg);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy extends BridgeProxy implements POSLinkBridge {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public String doTrans(String request) throws RemoteException {
                return call(TRANSACTION_doTrans, false, null, request, true);
            }

            @Override
            public String sendMsg(String msg) throws RemoteException {
                return call(TRANSACTION_sendMsg, false, null, msg, true);
            }
        }
    }
}
