package com.pax.us.pay.std.ecr;

import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder the app hands to QChipBridge.doQChip, so the service can reach the app while QChip runs.
 */
public interface QChipListener extends IInterface {

    abstract class Stub extends BridgeStub implements QChipListener {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.QChipListener";

        public Stub() {
            super(DESCRIPTOR);
        }

        public static QChipListener asInterface(final IBinder obj) {
            IInterface local = local(obj, DESCRIPTOR);
            return local instanceof QChipListener || obj == null ? (QChipListener) local : new QChipListener() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }
    }
}
