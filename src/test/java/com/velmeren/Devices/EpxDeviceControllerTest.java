package com.velmeren.Devices;

import android.os.Looper;

import com.velmeren.Devices.EPX.EpxDeviceController;
import com.velmeren.Helpers.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.util.concurrent.atomic.AtomicReference;

import webservice.EpxTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A card sale on the EPX pinpad: the controller's XML request reaches the terminal and its answer becomes the sale's result. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class EpxDeviceControllerTest {

    @Test
    public void saleIsApprovedWithTheTerminalsAnswer() throws Exception {
        EpxTerminal terminal = EpxTerminal.start(0);
        try {
            Settings.putString(EpxDeviceController.IP_ADDRESS_KEY, "127.0.0.1");
            Settings.putInt(EpxDeviceController.PORT_KEY, terminal.getPort());
            EpxDeviceController.resetConnectionSettings();

            final AtomicReference<TransactionInfo> result = new AtomicReference<>();
            final AtomicReference<String> error = new AtomicReference<>();
            PaymentDevice device = new PaymentDevice(EpxDeviceController.getInstance());
            device.setTransactionListener(new PaymentDevice.PinPadTransactionListener() {
                @Override
                public void onPinPadStatusChanged(PaymentDeviceController.DeviceStatus status, String message) {
                }

                @Override
                public void onPinPadTransactionCompleted(TransactionInfo transactionInfo, String errorMessage) {
                    result.set(transactionInfo);
                    error.set(errorMessage == null ? "" : errorMessage);
                }
            });
            device.beginSale(1999);
            for (int i = 0; i < 500 && error.get() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }

            assertEquals("", error.get());
            TransactionInfo info = result.get();
            assertNotNull(info);
            assertTrue(info.mIsSuccessful);
            assertEquals(19.99, info.mApprovedAmount, 0.001);
            assertEquals("EPX000000001", info.mTransactionId);
            assertEquals("000001", info.mAuthorizationCode);
            assertEquals("VISA", info.mCardType);
            assertEquals("**** **** **** 1111", info.mMaskedPan);
            assertTrue(info.mRawResponse.contains("<AUTH_RESP>00</AUTH_RESP>"));
        } finally {
            terminal.stop();
        }
    }
}
