package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Service side of this package's binder interfaces: the binder attached under the interface's
 * descriptor, which answers the descriptor query itself (Binder.onTransact).
 */
abstract class BridgeStub extends Binder implements IInterface {
    BridgeStub(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    /** The interface the binder holds in this process, or null (also for no binder). */
    static IInterface local(IBinder obj, String descriptor) {
        return obj == null ? null : obj.queryLocalInterface(descriptor);
    }
}
