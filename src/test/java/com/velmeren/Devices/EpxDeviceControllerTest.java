/*
 * Runs card sales against an EpxTerminal listening on the controller's default port, after the PIN
 * pad settings page has been pointed at 127.0.0.1. The default payment device starts each sale,
 * and its listener stores the result and the error in atomic references, which the test polls
 * until the sale is over. The first sale checks every field taken from the terminal's answer. The
 * second sale runs under a German default locale and checks that the amount sent in the XML is
 * still written with a decimal point.
 */
package com.velmeren.Devices;

import com.velmeren.AppTestBase;
import com.velmeren.Devices.EPX.EpxDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;

import org.junit.Test;

import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import webservice.EpxTerminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** A card sale on the EPX pinpad: the controller's XML request reaches the terminal and its answer becomes the sale's result. */
public class EpxDeviceControllerTest extends AppTestBase {

    /** The seed's company with an EPX merchant. */
    @Override
    protected Path seedFile() throws Exception {
        return seedWithMerchant("EPX:1");
    }

    @Test
    public void saleIsApprovedWithTheTerminalsAnswer() throws Exception {
        // Settings › PIN pad takes the terminal's address; it listens on the terminals' port
        EpxTerminal terminal = EpxTerminal.start(EpxDeviceController.DEFAULT_PORT);
        try {
            logInAndSync();
            SettingsSubPageFragment pinPad = openSettingsPage(R.string.pinpad_settings);
            setItem(pinPad, R.id.ip_address_item, "127.0.0.1");
            save(pinPad);

            // The listener gets its answer through a callback, so the result and the error are
            // handed to the test through atomic references.
            final AtomicReference<TransactionInfo> result = new AtomicReference<>();
            final AtomicReference<String> error = new AtomicReference<>();
            PaymentDevice device = DeviceManager.getDefaultPaymentDevice();
            device.setTransactionListener(new PaymentDevice.PinPadTransactionListener() {
                @Override
                public void onPinPadStatusChanged(PaymentDeviceController.DeviceStatus status, String message) {
                }

                @Override
                public void onPinPadTransactionCompleted(TransactionInfo transactionInfo, String errorMessage) {
                    result.set(transactionInfo);
                    // A null error becomes "", so a non-null value means the sale has finished,
                    // which is what waitUntil polls for; "" then means there was no error.
                    error.set(errorMessage == null ? "" : errorMessage);
                }
            });
            // 1999 is the amount in cents, since the approved amount is checked as 19.99.
            device.beginSale(1999);
            waitUntil(() -> error.get() != null, 20);

            assertEquals("", error.get());
            TransactionInfo info = result.get();
            assertNotNull(info);
            assertTrue(info.mIsSuccessful);
            assertEquals(19.99, info.mApprovedAmount, 0.001);
            // The transaction id, authorization code, card type and masked number all come from
            // the terminal's answer.
            assertEquals("EPX000000001", info.mTransactionId);
            assertEquals("000001", info.mAuthorizationCode);
            assertEquals("VISA", info.mCardType);
            assertEquals("**** **** **** 1111", info.mMaskedPan);
            // The raw XML answer is kept on the result.
            assertTrue(info.mRawResponse.contains("<AUTH_RESP>00</AUTH_RESP>"));

            // on a device whose language writes a decimal comma, the terminal still gets "19.99"
            Locale locale = Locale.getDefault();
            Locale.setDefault(Locale.GERMANY);
            try {
                // The error is cleared so the next wait ends only when the second sale completes,
                // not on the first sale's value.
                error.set(null);
                device.beginSale(1999);
                waitUntil(() -> error.get() != null, 20);
            } finally {
                // The locale is restored in finally so later code runs under the original default
                // locale even if the wait fails.
                Locale.setDefault(locale);
            }
            assertEquals("", error.get());
            // result now holds the second sale, whose raw answer contains the requested amount
            // written with a decimal point.
            assertTrue(result.get().mRawResponse.contains("<AUTH_AMOUNT_REQUESTED>19.99</AUTH_AMOUNT_REQUESTED>"));
        } finally {
            // The terminal is stopped in finally, so its port is freed even when a wait or an
            // assertion fails.
            terminal.stop();
        }
    }
}
