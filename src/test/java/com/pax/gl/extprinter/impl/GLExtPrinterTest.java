/*
 * Runs the ESC/POS printer end to end over a real TCP connection. Each test starts a loopback
 * server thread, connects the comm helper's client to it, prints one or more lines, and compares
 * every byte the server received with an expected command stream. Expected streams are built from
 * small byte arrays joined by concat, with unit supplying the commands for one text unit.
 */
package com.pax.gl.extprinter.impl;

import static org.junit.Assert.assertArrayEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.impl.PaxGLComm;
import com.pax.gl.extprinter.entity.BarcodeLine;
import com.pax.gl.extprinter.entity.BitmapLine;
import com.pax.gl.extprinter.entity.EAlign;
import com.pax.gl.extprinter.entity.EAsciiFontSize;
import com.pax.gl.extprinter.entity.EChineseFontSize;
import com.pax.gl.extprinter.entity.TextLine;
import com.pax.gl.extprinter.exception.CommException;
import com.pax.gl.extprinter.inf.ICommListener;
import com.pax.gl.extprinter.inf.IExtPrinter;
import com.pax.gl.extprinter.inf.ILine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

/**
 * Prints through the comm helper's TCP channel to a printer on a local socket, which answers
 * every status request (ESC v: 0, ready; DLE EOT 1: 0x12, online) and keeps what it receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GLExtPrinterTest {
    /**
     * The ESC v status request that each expected stream begins and ends with.
     */
    private static final byte[] STATUS = {0x1B, 0x76};

    private ServerSocket server;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private IComm comm;
    private IExtPrinter printer;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 fits the single client. The accept
        // timeout ends the server thread if no client connects within 5 seconds.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(5000);
        Thread printerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                serve();
            }
        });
        // A daemon thread, so a server still blocked in read cannot keep the test JVM alive.
        printerThread.setDaemon(true);
        printerThread.start();

        comm = PaxGLComm.getInstance(RuntimeEnvironment.getApplication()).createTcpClient("127.0.0.1", server.getLocalPort());
        comm.setRecvTimeout(3000);
        comm.connect();
        // as the README's example prints
        printer = GLExtPrinter.createEscPosPrinter(new ICommListener() {
            // Comm helper exceptions are rewrapped as the printer library's CommException with
            // ERR_SEND or ERR_RECV.
            public void onSend(byte[] data) throws CommException {
                try { comm.send(data); }
                catch (com.pax.gl.commhelper.exception.CommException e) { throw new CommException(CommException.ERR_SEND, e); }
            }
            public byte[] onRecv(int len) throws CommException {
                try { return comm.recv(len); }
                catch (com.pax.gl.commhelper.exception.CommException e) { throw new CommException(CommException.ERR_RECV, e); }
            }
            public void onReset() { comm.reset(); }
        }, 384);
    }

    @After
    public void tearDown() throws Exception {
        comm.disconnect();
        server.close();
    }

    @Test
    public void printsTextLinesWithAlignmentAndFontSizes() throws Exception {
        TextLine columns = new TextLine();
        columns.addUnit("L", EAlign.LEFT, 1);
        columns.addUnit("MID", EAlign.CENTER, 2);
        columns.addUnit("R", EAlign.RIGHT, 1);
        TextLine big = new TextLine();
        big.addUnit("Big", EAsciiFontSize.SMALL, EChineseFontSize.SMALL, EAlign.RIGHT, 1, 2, 2, 1);

        printer.print(Arrays.<ILine>asList(columns, big));

        byte[] lineStart = {0x1B, 0x33, 30, 0x1B, 0x7B, 0};
        // With 384 dots and weights of 1, 2 and 1, the units get 96, 192 and 96 dots. MID, at 12
        // dots a character, is 36 wide and starts at 96 + (192 - 36) / 2 = 174. Big, at 16 dots a
        // character, is 48 wide and starts at 384 - 48 = 336.
        assertArrayEquals(concat(STATUS,
                lineStart,
                unit(0x00, 0x10, 0x00, 0, 0, "L"),          // 96-dot share from 0
                unit(0x00, 0x10, 0x00, 0, 174, "MID"),      // 36 dots centred in 96..288
                unit(0x00, 0x10, 0x00, 0, 372, "R"),        // 12 dots ending at 384
                new byte[]{0x0A},
                lineStart,
                unit(0x01, 0x11, 0x11, 1, 336, "Big"),      // small font 8 dots x2 wide, bold
                new byte[]{0x0A},
                STATUS), received());
    }

    @Test
    public void printsBarcodeLine() throws Exception {
        // The twelve-digit code is expected on the wire as its first eleven digits, after a length
        // byte of 11.
        printer.print(new BarcodeLine("012345678905"));

        assertArrayEquals(concat(STATUS,
                new byte[]{0x1B, 0x61, 1, 0x1D, 0x77, 2, 0x1D, 0x68, (byte) 162, 0x1D, 0x48, 2, 0x1D, 0x66, 0},
                new byte[]{0x1D, 0x6B, 0x41, 11}, "01234567890".getBytes("ASCII"),
                STATUS), received());
    }

    @Test
    public void printsBitmapLine() throws Exception {
        // Ten pixels wide rounds up to two bytes per row, with the leftmost pixel in the high bit.
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        bitmap.setPixel(0, 0, Color.BLACK);
        bitmap.setPixel(9, 1, Color.BLACK);

        printer.print(new BitmapLine(bitmap, EAlign.LEFT));

        // Pixel (0,0) sets the top bit of row 0's first byte, giving 0x80. Pixel (9,1) is the
        // second bit of row 1's second byte, giving 0x40.
        assertArrayEquals(concat(STATUS,
                new byte[]{0x1B, 0x61, 0},
                new byte[]{0x10, 0x04, 0x01},
                new byte[]{0x1D, 0x76, 0x30, 0, 2, 0, 2, 0, (byte) 0x80, 0, 0, 0x40},
                STATUS), received());
    }

    /**
     * The position is written low byte first, so 372 becomes 0x74 then 0x01.
     */
    private static byte[] unit(int asciiFont, int chineseFont, int size, int bold, int position, String text) {
        return concat(new byte[]{0x1B, 0x4D, (byte) asciiFont, 0x1B, 0x4D, (byte) chineseFont, 0x1B, 0x61, 0,
                0x1D, 0x21, (byte) size, 0x1B, 0x45, (byte) bold, 0x1D, 0x42, 0, 0x1B, 0x2D, 0, 0x1B, 0x20, 0,
                0x1B, 0x24, (byte) position, (byte) (position >> 8)}, text.getBytes());
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            os.write(part, 0, part.length);
        }
        return os.toByteArray();
    }

    /** Everything sent is in: the printer answered the last status request after reading it. */
    private byte[] received() {
        synchronized (received) {
            return received.toByteArray();
        }
    }

    private void serve() {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            byte[] chunk = new byte[1024];
            // Index of the next byte to check for a status request. It persists across reads, so
            // each request is answered once even if it arrives split over two reads.
            int scanned = 0;
            int n;
            while ((n = in.read(chunk)) > 0) {
                synchronized (received) {
                    received.write(chunk, 0, n);
                    byte[] all = received.toByteArray();
                    while (scanned + 1 < all.length) {
                        if (all[scanned] == 0x1B && all[scanned + 1] == 0x76) {
                            out.write(0);
                            scanned += 2;
                        } else if (all[scanned] == 0x10 && all[scanned + 1] == 0x04) {
                            // DLE EOT needs its third byte before it can be answered. Without it,
                            // the scan waits for the next read and resumes at the same index.
                            if (scanned + 2 >= all.length) {
                                break;
                            }
                            out.write(0x12);
                            scanned += 3;
                        } else {
                            scanned++;
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // the test closed the server
        }
    }
}
