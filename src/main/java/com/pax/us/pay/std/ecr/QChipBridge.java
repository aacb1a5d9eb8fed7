/*
 * Lets an app and the QChip service call each other across processes over Android Binder. A caller
 * wraps an IBinder with Stub.asInterface and calls doQChip or stopQChip; the Proxy sends each as a
 * numbered transaction, and the service's Stub subclass handles it in onTransact, reads the
 * arguments and writes the reply.
 */
package com.pax.us.pay.std.ecr;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the QChip service bound with the action "com.pax.us.std.ecr.aidl.qchip":
 * doQChip starts QChip with a JSON request and returns the service's answer, stopQChip ends it.
 */
public interface QChipBridge extends IInterface {
    String doQChip(QChipListener listener, String request) throws RemoteException;

    void stopQChip(String request) throws RemoteException;

    abstract class Stub extends BridgeStub implements QChipBridge {
        /**
         * Interface token that enforceInterface checks on every incoming call; both processes must
         * use the same string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.QChipBridge";
        /**
         * Both sides pick the method by these codes, so renumbering them breaks calls with a peer
         * that still uses the old codes.
         */
        static final int TRANSACTION_doQChip = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_stopQChip = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            super(DESCRIPTOR);
        }

        public static QChipBridge asInterface(IBinder obj) {
            IInterface local = local(obj, DESCRIPTOR);
            // An object in this process that implements the interface is used directly; any other
            // non-null binder is wrapped in a Proxy that sends the calls across.
            return local instanceof QChipBridge || obj == null ? (QChipBridge) local : new Proxy(obj);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_doQChip: {
                    data.enforceInterface(DESCRIPTOR);
                    // The listener binder is read before the request string, the same order in
                    // which the Proxy hands them to call, and the two must stay in step.
                    QChipListener listener = QChipListener.Stub.asInterface(data.readStrongBinder());
                    String result = doQChip(listener, data.readString());
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case TRANSACTION_stopQChip:
                    data.enforceInterface(DESCRIPTOR);
                    stopQChip(data.readString());
                    reply.writeNoException();
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy extends BridgeProxy implements QChipBridge {
            Proxy(IBinder remote) {
                super(remote, DESCRIPTOR);
            }

            @Override
            public String doQChip(QChipListener listener, String request) throws RemoteException {
                return call(TRANSACTION_doQChip, true, listener, request, true);
            }

            @Override
            public void stopQChip(String request) throws RemoteException {
                call(TRANSACTION_stopQChip, false, null, request, false);
            }
        }
    }
}
