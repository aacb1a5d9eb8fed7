/*
 * Sends the same credit sale through PosLink over each transport and checks that it is approved.
 * It also checks the error messages for TCP with nothing listening and for UART without a serial
 * driver. SSL, HTTP and HTTPS talk to a TerminalStandIn directly. For UART, USB and Bluetooth,
 * joinCable copies bytes on two daemon threads between the Android-side streams and a TCP socket
 * to a TerminalStandIn, and adds EOT when the POS acknowledges a flagged reply frame. setUp clears
 * the cached static instances of the comm classes, so each test starts without the instance an
 * earlier one left. tearDown closes the cable before the terminal.
 */
package com.pax.poslink;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pax.api.PortManager;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.poslink.bluetooth.PaxBluetoothConnection;
import com.pax.poslink.usb.PaxUsbConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A sale through PosLink over each transport CommSetting selects, answered by the terminal stand-in.
 * On UART, USB and Bluetooth the far end of the cable is joined to the stand-in over TCP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TransportTest.ShadowUsbCable.class)
public class TransportTest {
    /**
     * ASCII control bytes: start of frame, end of transmission and acknowledgement.
     */
    private static final byte STX = 2, EOT = 4, ACK = 6;
    /**
     * The same address is used both to get the remote device from the adapter and in the
     * CommSetting, so both refer to one device.
     */
    private static final String MAC = "00:11:22:33:44:55";

    private final Context context = RuntimeEnvironment.getApplication();
    private TerminalStandIn terminal;
    /**
     * Set only by joinCable; it stays null in the network tests.
     */
    private Socket cable;

    @Before
    public void setUp() {
        LogSetting.setLogMode(false);
        // The cached instance field is nulled through reflection, so the next connection is built
        // again inside this test's environment.
        ReflectionHelpers.setStaticField(PaxGLComm.class, "instance", null);
        ReflectionHelpers.setStaticField(PaxUsbConnection.class, "instance", null);
        ReflectionHelpers.setStaticField(PaxBluetoothConnection.class, "instance", null);
    }

    @After
    public void tearDown() throws IOException {
        if (cable != null) {
            cable.close();
        }
        if (terminal != null) {
            terminal.close();
        }
        LogSetting.setLogMode(true);
    }

    @Test
    public void saleOverSsl() throws Exception {
        assertApproved(network("SSL", TerminalStandIn.Mode.SSL));
    }

    @Test
    public void saleOverHttp() throws Exception {
        assertApproved(network("HTTP", TerminalStandIn.Mode.HTTP));
    }

    @Test
    public void saleOverHttps() throws Exception {
        assertApproved(network("HTTPS", TerminalStandIn.Mode.HTTPS));
    }

    @Test
    public void tcpWithNoTerminalListeningIsAConnectError() throws Exception {
        CommSetting setting = setting("TCP");
        // The server socket only reserves a free port and is closed when the try block ends, so
        // nothing is listening there when the sale connects.
        try (ServerSocket closed = new ServerSocket(0)) {
            setting.setDestPort(String.valueOf(closed.getLocalPort()));
        }
        PosLink link = new PosLink(context);
        assertEquals("CONNECT ERROR", sale(link, setting).Msg);
    }

    @Test
    public void saleOverUartThroughTheSerialPortDriver() throws Exception {
        final byte com1 = 0;
        // After this 30-second deadline read returns -1, which ends the pump that forwards POS
        // bytes.
        final long end = System.currentTimeMillis() + 30000;
        InputStream fromPos = new InputStream() {
            private byte[] sent = new byte[0];
            private int next;

            @Override
            public int read() throws IOException {
                // Once the last batch is used up, this polls every 5 ms for the bytes the POS has
                // written to the port since.
                while (next == sent.length) {
                    if (System.currentTimeMillis() > end) {
                        return -1;
                    }
                    sent = PortManager.getInstance().takeSent(com1);
                    next = 0;
                    pause(5);
                }
                // Masking keeps bytes above 0x7F positive, so they are not read as the -1 that
                // ends the stream.
                return sent[next++] & 0xff;
            }
        };
        OutputStream toPos = new OutputStream() {
            @Override
            public void write(int b) {
                // Each byte from the terminal is fed one at a time to the port's receive side,
                // where the POS reads it.
                PortManager.getInstance().feed(com1, new byte[]{(byte) b});
            }
        };
        joinCable(fromPos, toPos);
        CommSetting setting = setting("UART");
        // The port named here must be the same one, index com1, that the streams above poll and
        // feed.
        setting.setSerialPort("COM1");
        setting.setBaudRate("9600");
        assertApproved(setting);
        // Once the sale is over, the driver holds no attributes for the port.
        assertNull(PortManager.getInstance().getAttributes(com1));
    }

    @Test
    public void uartWithoutASerialPortDriverIsNotSupported() throws Exception {
        CommSetting setting = setting("UART");
        setting.setSerialPort("COM1");
        setting.setBaudRate("9600");
        // This PosLink is built without a Context, unlike in the other tests, and the sale fails
        // with this message.
        assertEquals("Machine not support UART", sale(new PosLink(), setting).Msg);
    }

    @Test
    public void saleOverUsb() throws Exception {
        PipedInputStream fromPos = new PipedInputStream();
        // Whatever the host writes in a bulk OUT transfer comes out of fromPos, and joinCable
        // fills deviceToHost for bulk IN transfers.
        ShadowUsbCable.hostToDevice = new PipedOutputStream(fromPos);
        ShadowUsbCable.deviceToHost = new PipedInputStream();
        joinCable(fromPos, new PipedOutputStream(ShadowUsbCable.deviceToHost));

        // A CDC data interface with one bulk IN endpoint (0x81) and one bulk OUT endpoint (0x01).
        UsbInterface usbInterface = new UsbInterface(0, 0, "POSLink", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        UsbDevice terminalDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x0101, 0, 0, 0,
                "PAX Technology", "A920", "1.0", new UsbConfiguration[]{configuration}, "0820000001",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // The true registers the device with permission already granted.
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(terminalDevice, true);

        assertApproved(setting("USB"));
    }

    @Test
    public void saleOverBluetooth() throws Exception {
        // The permission and an enabled adapter are set up before the socket is created.
        shadowOf((Application) context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket socket = adapter.getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The output sink holds what the POS writes, and the input feeder supplies what it reads.
        joinCable(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        CommSetting setting = setting("BLUETOOTH");
        setting.setMacAddr(MAC);
        assertApproved(setting);
    }

    private CommSetting network(String type, TerminalStandIn.Mode mode) throws IOException {
        terminal = TerminalStandIn.start(0, mode);
        CommSetting setting = setting(type);
        setting.setDestPort(String.valueOf(terminal.port()));
        return setting;
    }

    private static CommSetting setting(String type) {
        CommSetting setting = new CommSetting();
        setting.setType(type);
        // A 15-second transport timeout, shorter than the 40 seconds sale waits for a result.
        setting.setTimeOut("15000");
        setting.setDestIP("127.0.0.1");
        return setting;
    }

    private static ProcessTransResult sale(PosLink link, CommSetting setting) throws Exception {
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = "1234";
        request.ECRRefNum = "7";
        link.SetCommSetting(setting);
        link.PaymentRequest = request;
        // PosLink refuses to run on the main thread
        FutureTask<ProcessTransResult> task = new FutureTask<ProcessTransResult>(link::ProcessTrans);
        new Thread(task).start();
        // get throws TimeoutException if the transaction has not finished within 40 seconds.
        return task.get(40, TimeUnit.SECONDS);
    }

    /** The terminal's answer came back whole: approved, with the amount asked for. */
    private void assertApproved(CommSetting setting) throws Exception {
        PosLink link = new PosLink(context);
        ProcessTransResult result = sale(link, setting);
        // result.Msg is the assertion message, so a failing transport shows its error text.
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", link.PaymentResponse.ResultCode);
        assertEquals("1234", link.PaymentResponse.ApprovedAmount);
    }

    /**
     * Joins the terminal end of a cable to the stand-in over TCP. A terminal on a cable ends the
     * exchange with EOT once the POS has acknowledged the last frame of the reply.
     */
    private void joinCable(final InputStream fromPos, final OutputStream toPos) throws IOException {
        terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP);
        cable = new Socket("127.0.0.1", terminal.port());
        // Set when the terminal sends STX followed directly by '0', and cleared when the matching
        // ACK sends EOT. For example, 0x02 '0' sets it, but 0x02 '1' leaves it false.
        final AtomicBoolean lastFrameOut = new AtomicBoolean();
        pump(() -> {
            InputStream in = cable.getInputStream();
            int previous = -1;
            // previous starts at -1, so the first byte can never complete the STX pair.
            for (int b; (b = in.read()) != -1; previous = b) {
                lastFrameOut.compareAndSet(false, previous == STX && b == '0');
                toPos.write(b);
                toPos.flush();
            }
        });
        pump(() -> {
            OutputStream out = cable.getOutputStream();
            // Copies the POS bytes to the terminal, and watches for the ACK that should be
            // followed by EOT.
            for (int b; (b = fromPos.read()) != -1; ) {
                out.write(b);
                out.flush();
                // getAndSet clears the flag, so each flagged frame gives exactly one EOT.
                if (b == ACK && lastFrameOut.getAndSet(false)) {
                    toPos.write(EOT);
                    toPos.flush();
                }
            }
        });
    }

    /**
     * Lets the pump lambdas throw IOException, which Runnable does not allow.
     */
    private interface Pump {
        void run() throws IOException;
    }

    /**
     * Daemon threads keep a pump blocked on a read from holding the JVM open. An IOException, as
     * when tearDown closes the cable, ends the thread quietly.
     */
    private static void pump(final Pump pump) {
        Thread thread = new Thread(() -> {
            try {
                pump.run();
            } catch (IOException e) {
                // the cable was closed
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so that callers can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    /** The USB cable to the terminal: bulk OUT transfers go to the terminal, bulk IN transfers read what it sent. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowUsbCable {
        /**
         * saleOverUsb sets both streams before the connection is used; they stay static because
         * the shadow instance is created by Robolectric.
         */
        static PipedOutputStream hostToDevice;
        static PipedInputStream deviceToHost;

        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            // Claiming always succeeds, so the connection can go on to its transfers.
            return true;
        }

        @Implementation
        protected boolean releaseInterface(UsbInterface usbInterface) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // The overload without an offset starts at 0.
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            try {
                // An OUT transfer writes the whole requested length to the terminal and reports
                // all of it as sent.
                if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    hostToDevice.write(buffer, offset, length);
                    hostToDevice.flush();
                    return length;
                }
                // An IN transfer polls every 5 ms until bytes arrive or the timeout passes. It
                // then reads at most length bytes, or returns -1 if nothing came; for example, a
                // 100 ms timeout with an empty pipe gives -1 after about 100 ms.
                long end = System.currentTimeMillis() + timeout;
                while (deviceToHost.available() == 0 && System.currentTimeMillis() < end) {
                    pause(5);
                }
                int available = Math.min(deviceToHost.available(), length);
                return available > 0 ? deviceToHost.read(buffer, offset, available) : -1;
            } catch (IOException e) {
                // A broken or closed pipe is reported as a failed transfer.
                return -1;
            }
        }
    }
}
