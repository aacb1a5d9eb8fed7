/*
 * Defines the binder calls doTrans and sendMsg, with a Stub for the service side and a Proxy for
 * callers in other processes. Both sides use the same descriptor and transaction codes, and each
 * call sends one string and gets one string back.
 */
package com.pax.us.pay.std.ecr;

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

    abstract class Stub extends BridgeStub implements POSLinkBridge {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.POSLinkBridge";
        /**
         * Codes must match on both sides; the Proxy writes these codes and onTransact switches on
         * them.
         */
        static final int TRANSACTION_doTrans = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_sendMsg = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            super(DESCRIPTOR);
        }

        public static POSLinkBridge asInterface(IBinder obj) {
            IInterface local = local(obj, DESCRIPTOR);
            // Same-process callers get the Stub itself and call it directly; a null binder gives
            // null, and any other binder is wrapped in a Proxy.
            return local instanceof POSLinkBridge || obj == null ? (POSLinkBridge) local : new Proxy(obj);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_doTrans:
                case TRANSACTION_sendMsg: {
                    // Rejects a parcel whose token is not this descriptor; the token is the one
                    // BridgeProxy.call writes first.
                    data.enforceInterface(DESCRIPTOR);
                    String arg = data.readString();
                    String result = code == TRANSACTION_doTrans ? doTrans(arg) : sendMsg(arg);
                    // Written in the order that call reads them: exception status first, then the
                    // result string.
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                default:
                    // Unknown codes, including the descriptor query, go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy extends BridgeProxy implements POSLinkBridge {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public String doTrans(String request) throws RemoteException {
                // No listener binder is written, which matches onTransact, since it reads only the
                // string.
                return call(TRANSACTION_doTrans, false, null, request, true);
            }

            @Override
            public String sendMsg(String msg) throws RemoteException {
                return call(TRANSACTION_sendMsg, false, null, msg, true);
            }
        }
    }
}
