package com.pax.us.pay.std.ecr;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * App side of this package's binder interfaces: writes the interface descriptor and the call's
 * arguments (the listener's binder first when the call takes one), calls the service and reads
 * its text reply when the call has one.
 */
class BridgeProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    BridgeProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    String call(int code, boolean withListener, IInterface listener, String arg, boolean withResult)
            throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            if (withListener) {
                data.writeStrongBinder(listener != null ? listener.asBinder() : null);
            }
            data.writeString(arg);
            remote.transact(code, data, reply, 0);
            reply.readException();
            return withResult ? reply.readString() : null;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
