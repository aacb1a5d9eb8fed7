/*
 * Drives the POSLink peripheral wrappers under Robolectric and checks their effect on the
 * com.pax.api device classes. The tests also use those classes to inject state: a closed drawer, a
 * missing phone line, bytes arriving on a serial port, a finger on the sensor, the dock flag. Each
 * test reads back from those singletons what the wrapper sent, so every assertion depends on the
 * wrapper reaching the same instances.
 */
package com.pax.poslink.peripheries;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.pax.api.ModemManager;
import com.pax.api.PortManager;
import com.pax.api.fingerprint.PaxFingerprintManager;
import com.pax.poslink.entity.FingerprintResult;
import com.pax.poslink.exceptions.BaseSystemException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void cashDrawerOpensAndReportsItsState() {
        POSLinkCashDrawer drawer = POSLinkCashDrawer.getInstance(context);
        assertEquals(ProcessResult.CODE_OK, drawer.open().getCode());
        // After the drawer opens, cashBoxStatus reports 1.
        assertEquals(1, drawer.cashBoxStatus());
        // The drawer is closed through the device class directly, so the 0 that follows comes from
        // the wrapper reading device state.
        com.pax.api.BaseSystemManager.getInstance().closeDrawer();
        assertEquals(0, drawer.cashBoxStatus());
    }

    @Test
    public void modemDialsExchangesDataAndReportsAMissingLine() {
        ModemManager line = ModemManager.getInstance();
        POSLinkModem modem = POSLinkModem.getInstance();
        ModemParameters params = new ModemParameters("5551234", 2400, 0, "8,n,1");
        assertEquals(POSLinkModem.ConnectResult.RESULT_CONNECT_OK, modem.connect(context, params, 5000).getResult());
        // The line records the number dialed, which shows the phone number in the parameters
        // reached the device.
        assertEquals("5551234", line.getDialed());
        assertTrue(modem.isConnected());

        assertTrue(modem.send("ENQ".getBytes()));
        // takeSent returns what the modem wrote to the line.
        assertArrayEquals("ENQ".getBytes(), line.takeSent());
        // answer queues bytes on the line for the modem to read back.
        line.answer("ACK".getBytes());
        assertArrayEquals("ACK".getBytes(), modem.recvBlocking(3, 2000));
        modem.disconnect();
        assertFalse(modem.isConnected());

        // The line is a shared singleton, so the missing-line state is undone in finally for the
        // tests that follow.
        line.setLineConnected(false);
        try {
            assertEquals(POSLinkModem.ConnectResult.MODEM_LINE_UNCONNECTED, modem.connect(context, params, 5000).getResult());
        } finally {
            line.setLineConnected(true);
        }
    }

    @Test
    public void serialPortSendsReceivesAndTimesOut() {
        SerialPortParameters params = new SerialPortParameters();
        params.setComPort(SerialPortParameters.ComPort.COM2);
        params.setBaudRate(9600);
        params.setDataBits(8);
        params.setParityCheck(SerialPortParameters.ParityCheck.NONE);
        POSLinkSerialPort port = new POSLinkSerialPort(context, params);
        assertEquals(POSLinkSerialPort.ConnectResult.RESULT_CONNECT_OK, port.connect().getResult());
        try {
            // COM2 opens the device port numbered 1, and its attributes show the baud rate and
            // data bits set above, with n for no parity.
            assertEquals("9600,8,n,1", PortManager.getInstance().getAttributes((byte) 1));
            // A second wrapper on the same port is refused while the first one holds it.
            assertEquals(POSLinkSerialPort.ConnectResult.RESULT_CONNECT_ERROR,
                    new POSLinkSerialPort(context, params).connect().getResult());

            port.send("PING".getBytes());
            assertArrayEquals("PING".getBytes(), PortManager.getInstance().takeSent((byte) 1));
            PortManager.getInstance().feed((byte) 1, "PONG!".getBytes());
            // Five bytes were fed, and each read here takes at most 4. The first read gets PONG,
            // the next gets the remaining "!", and the last gives an empty array once the 50 wait
            // passes with nothing left.
            assertArrayEquals("PONG".getBytes(), port.recvBlocking(1000, 4));
            assertArrayEquals("!".getBytes(), port.recvBlocking(50, 4));
            assertEquals(0, port.recvBlocking(50, 4).length);
        } finally {
            // Disconnecting in finally frees the port for later tests.
            port.disconnect();
        }
    }

    @Test
    public void pedTakesTheKeyLayout() {
        PedManager.getInstance(context).setPedKeyBoardLayout(true, Arrays.asList(
                new PedManager.PedKeyInfo(PedManager.KeyCode.KEYCODE_1, 300, 20, 200, 100),
                new PedManager.PedKeyInfo(PedManager.KeyCode.KEYCODE_ENTER, 0, 140, 600, 90)));

        byte[] layout = com.pax.api.PedManager.getInstance().getLayout();
        // Each key takes a 16-byte record that starts with its key character. For KEYCODE_1, the x
        // of 300 appears as the bytes 0x01 and 0x2C, and 20, 200 and 100 follow.
        assertArrayEquals(new byte[]{'1', 0x01, 0x2C, 0, 20, 0, 0, 0, (byte) 200, 0, 0, 0, 100, 0, 0, 0},
                Arrays.copyOfRange(layout, 0, 16));
        // The ENTER record starts at index 16 with the value 13, and index 32, just after the
        // second record, holds 0.
        assertEquals(13, layout[16]);
        assertEquals(0, layout[32]);
    }

    @Test
    public void fingerprintReaderCapturesAndComparesFeatures() throws Exception {
        PaxFingerprintManager sensor = PaxFingerprintManager.getInstance();
        FingerprintReader reader = FingerprintReader.getInstance(context);
        reader.open();
        reader.setTimeout(100);
        // One-element arrays let the anonymous listener hand back its results. The checks run as
        // soon as extractFeature returns, so the listener must be called before then.
        final FingerprintResult[] captured = new FingerprintResult[1];
        final int[] error = new int[1];
        FingerprintReader.FingerprintListener listener = new FingerprintReader.FingerprintListener() {
            @Override
            public void onSuccess(FingerprintResult result) {
                captured[0] = result;
            }

            @Override
            public void onError(int code) {
                error[0] = code;
            }
        };
        byte[] finger = {10, 20, (byte) 200, (byte) 210, 5, 7, (byte) 250, 1};
        sensor.place(finger);
        try {
            reader.extractFeature(0, listener);
            assertArrayEquals(finger, captured[0].getCaptureImage());
            assertEquals(32, captured[0].getFeatureCode().length);
            assertEquals(62, captured[0].getImageQuality());
            // Verifying a feature code against a copy of itself gives 1.
            assertEquals(1, sensor.fingerVerify(0, captured[0].getFeatureCode(), captured[0].getFeatureCode().clone()));

            sensor.place(null);
            reader.extractFeature(0, listener);
            // With no finger present, extractFeature reports ERROR_NO_FINGER through onError
            // instead of calling onSuccess.
            assertEquals(com.pax.poslink.libposapi.FingerprintManageProxy.ERROR_NO_FINGER, error[0]);
        } finally {
            // Clearing the finger and closing the reader in finally leaves the singletons empty
            // for later tests.
            sensor.place(null);
            reader.close();
        }
    }

    @Test
    public void baseSystemManagerDrivesLedsBeeperAndDock() throws Exception {
        com.pax.api.BaseSystemManager device = com.pax.api.BaseSystemManager.getInstance();
        BaseSystemManager base = BaseSystemManager.getInstance(context);
        base.ledControl((byte) 2, BaseSystemManager.LedMode.LIGHT_ON);
        assertEquals(Byte.valueOf((byte) 1), device.getLed((byte) 2));
        // The beep count is read first because the device singleton keeps counting across tests.
        int beeps = device.getBeeps();
        base.beep();
        base.beep(BaseSystemManager.EBeepMode.FREQUENCY_LEVEL_3, 100);
        // Each of the two beep calls adds one to the count.
        assertEquals(beeps + 2, device.getBeeps());
        try {
            // A negative duration throws a BaseSystemException whose message is "INVALID
            // ARGUMENT".
            base.beep(BaseSystemManager.EBeepMode.FREQUENCY_LEVEL_3, -1);
            fail("a negative time is refused");
        } catch (BaseSystemException e) {
            assertEquals("INVALID ARGUMENT", e.getErrMsg());
        }
        device.setOnBase(true);
        // isOnBase follows the dock flag set on the device.
        assertTrue(base.isOnBase());
        device.setOnBase(false);
        assertFalse(base.isOnBase());
    }
}
