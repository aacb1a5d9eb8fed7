package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkCommon;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00Handler;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poslink.proxy.commandHandler.CommandTHandler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The test plays the terminal, which asks this device over its cable link to reach a host for it;
 * the host is a small server that answers "ECHO:" and what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest {
    private static final String FS = "\u001c";
    private ServerSocket terminalServer;
    private ServerSocket hostServer;
    private final ExecutorService threads = Executors.newCachedThreadPool();

    @Before
    public void setUp() throws IOException {
        LogSetting.setLogMode(false);
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        terminalServer = new ServerSocket(0, 1, loopback);
        terminalServer.setSoTimeout(10000);
        hostServer = new ServerSocket(0, 1, loopback);
        hostServer.setSoTimeout(10000);
        threads.submit(new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                try (Socket host = hostServer.accept()) {
                    byte[] buf = new byte[256];
                    int n = host.getInputStream().read(buf);
                    host.getOutputStream().write(("ECHO:" + new String(buf, 0, n, "ISO-8859-1")).getBytes("ISO-8859-1"));
                    host.getInputStream().read(buf);
                }
                return null;
            }
        });
    }

    @After
    public void tearDown() throws IOException {
        threads.shutdownNow();
        terminalServer.close();
        hostServer.close();
        LogSetting.setLogMode(true);
    }

    @Test
    public void transactionRelaysHostTrafficUntilFinalResponse() throws Exception {
        final Proxy proxy = new Proxy(new SocketPos(), new SocketHost(), Arrays.<CommandHandler>asList(
                new CommandP00Handler(), new CommandP02Handler(), new CommandP04Handler(),
                new CommandP06Handler(), new CommandTHandler()));
        Future<String> result = threads.submit(new Callable<String>() {
            @Override
            public String call() {
                return proxy.proxyProcess("P00" + FS + "1.53" + FS + "127.0.0.1" + FS + hostServer.getLocalPort()
                        + FS + "5000\u0003");
            }
        });
        try (Socket terminal = terminalServer.accept()) {
            assertTrue(readFrame(terminal).startsWith("P01"));
            relayHello(terminal);
            assertTrue(talk(terminal, "P06" + FS + "1.53").startsWith("P07"));
            send(terminal, "T01" + FS + "1.53" + FS + "000000" + FS + "OK");
            assertEquals(6, terminal.getInputStream().read());
        }
        String response = result.get(10, TimeUnit.SECONDS);
        assertTrue(response, response.substring(2).startsWith("T01" + FS + "1.53" + FS + "000000"));
    }

    @Test
    public void posListenerServesTerminalSessionAndEnds() throws Exception {
        POSListener listener = new POSListener(new ProxyFactory() {
            @Override
            public Proxy create(CommSetting commSetting) {
                return new Proxy(new SocketPos(), new SocketHost(), Arrays.<CommandHandler>asList(
                        new CommandP00HandlerPOSListener(), new CommandP02Handler(), new CommandP04Handler(),
                        new CommandP06POSlistenerHandler()));
            }
        });
        listener.setCommSetting(new CommSetting());
        final CountDownLatch finished = new CountDownLatch(1);
        listener.start(new Runnable() {
            @Override
            public void run() {
                finished.countDown();
            }
        });
        try (Socket terminal = terminalServer.accept()) {
            assertTrue(talk(terminal, "P00" + FS + "1.53" + FS + "127.0.0.1" + FS + hostServer.getLocalPort()
                    + FS + "5000").startsWith("P01"));
            relayHello(terminal);
            assertTrue(talk(terminal, "P06" + FS + "1.53").startsWith("P07"));
        }
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertFalse(listener.isRunning());
    }

    @Test
    public void hostConnectFailureEndsProxy() {
        Proxy proxy = new Proxy(new SocketPos(), new SocketHost(), Arrays.<CommandHandler>asList(new CommandP00Handler()));
        String result = proxy.proxyProcess("P00" + FS + "1.53" + FS + "127.0.0.1" + FS + "1" + FS + "500\u0003");
        assertEquals(Proxy.HOST_CONNECT_ERROR, result);
    }

    private void relayHello(Socket terminal) throws IOException {
        assertTrue(talk(terminal, "P02" + FS + "1.53" + FS + "HELLO").startsWith("P03"));
        String p05 = talk(terminal, "P04" + FS + "1.53" + FS + "10" + FS + "3000");
        assertTrue(p05, p05.startsWith("P05") && p05.endsWith(FS + "ECHO:HELLO"));
    }

    private static String talk(Socket terminal, String body) throws IOException {
        send(terminal, body);
        return readFrame(terminal);
    }

    /** Frames as the terminal does on its cable link: a one-character flag and FS before the command. */
    private static void send(Socket terminal, String body) throws IOException {
        String fields = "0" + FS + body + "\u0003";
        terminal.getOutputStream().write(("\u0002" + fields + POSLinkCommon.lrc(fields)).getBytes("ISO-8859-1"));
    }

    /** Skips bytes before STX (such as ACK) and returns the text up to ETX. */
    private static String readFrame(Socket terminal) throws IOException {
        terminal.setSoTimeout(10000);
        InputStream in = terminal.getInputStream();
        int b;
        while ((b = in.read()) != 2) {
            if (b < 0) {
                throw new IOException("closed");
            }
        }
        StringBuilder sb = new StringBuilder();
        while ((b = in.read()) != 3) {
            sb.append((char) b);
        }
        in.read();
        return sb.toString();
    }

    /** The cable link to the terminal, as USB or Bluetooth gives it. */
    private class SocketPos implements ProxyPosConnection {
        private Socket socket;

        @Override
        public int open() {
            try {
                if (socket == null || socket.isClosed()) {
                    socket = new Socket("127.0.0.1", terminalServer.getLocalPort());
                }
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int exchange(String request, StringBuffer resBuf) {
            int ret = writeData(request, 5000);
            return ret < 0 ? ret : recvData(resBuf, 5000);
        }

        @Override
        public int writeData(String data, int timeout) {
            try {
                socket.getOutputStream().write(data.getBytes("ISO-8859-1"));
                return 0;
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int recvData(StringBuffer buffer, int timeout) {
            return RecvHandler.doRecv(buffer, timeout, new RecvHandlerExecutor() {
                @Override
                public int onDoRecv(byte[] buf, int expected, int t) {
                    try {
                        socket.setSoTimeout(5000);
                        int n = socket.getInputStream().read(buf, 0, expected);
                        return n <= 0 ? -1 : n;
                    } catch (IOException e) {
                        return -1;
                    }
                }
            });
        }

        @Override
        public void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** A plain socket to the host. */
    private static class SocketHost implements ProxyHostConnection {
        private Socket socket;

        @Override
        public ProcessTransResult connect(String url, int port, int timeout) throws IOException {
            socket = new Socket();
            socket.connect(new InetSocketAddress(url, port), timeout);
            ProcessTransResult result = new ProcessTransResult();
            result.Code = ProcessTransResult.ProcessTransResultCode.OK;
            return result;
        }

        @Override
        public ProcessTransResult reconnect(int timeout) {
            return new ProcessTransResult();
        }

        @Override
        public int send(String sendData, int timeout) {
            try {
                socket.getOutputStream().write(sendData.getBytes("ISO-8859-1"));
                return sendData.length();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int resend(int timeout) {
            return -1;
        }

        @Override
        public int recv(int expectedRecvBytes, int timeout, StringBuffer resData) {
            try {
                socket.setSoTimeout(timeout);
                byte[] buf = new byte[expectedRecvBytes];
                int n = socket.getInputStream().read(buf);
                resData.append(new String(buf, 0, Math.max(n, 0), "ISO-8859-1"));
                return n < 0 ? -1 : resData.length();
            } catch (IOException e) {
                return -1;
            }
        }

        @Override
        public int disconnect() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException ignored) {
            }
            return 0;
        }

        @Override
        public boolean isNetworkAvailable() {
            return true;
        }
    }
}
