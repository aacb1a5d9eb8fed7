package com.pax.us.pay.std.ecr;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/**
 * Binder the app hands to QChipBridge.doQChip, so the service can reach the app while QChip runs.
 */
public interface QChipListener extends IInterface {

    abstract class Stub extends Binder implements QChipListener {
        private static final String DESCRIPTOR = "com.pax.us.pay.std.ecr.QChipListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static QChipListener asInterface(final IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof QChipListener) {
                return (QChipListener) local;
            }
            return new QChipListener() {
                @Override
                public IBinder asBinder() {
                    return obj;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
