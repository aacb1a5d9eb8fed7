/*
 * Runs a background thread that receives messages on a Proxy's POS connection, acknowledges each,
 * passes it to the Proxy and publishes the response through POSListenerEvent. setCommSetting
 * builds the Proxy from the ProxyFactory, start opens its connection and launches the thread, and
 * stop interrupts the thread, closes the connection and waits for it to end. The volatile running
 * and processing flags are written by the listening thread and read elsewhere through isRunning
 * and isProcessing.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.Log;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;

public class POSListener {

    private CommSetting commSetting;
    private ProxyFactory proxyFactory;
    private Proxy proxy;

    private Thread listenThread;
    private volatile boolean running;
    private volatile boolean processing;

    public POSListener(ProxyFactory proxyFactory) {

        this.proxyFactory = proxyFactory;
    }

    public void start(final Runnable onFinish) throws IOException {

        // Without a Proxy no thread is started: one is built if settings are present, and onFinish
        // runs immediately so the caller sees the listener as already finished.
        if (proxy == null) {
            if (commSetting != null) {
                proxy = proxyFactory.create(commSetting);
            }
            onFinish.run();
            return;
        }

        // Any earlier thread is stopped first so that only one thread reads from the connection.
        stop();

        if (proxy.getPosConnection().open() < 0) {
            throw new IOException("Connect Error");
        }

        listenThread = new Thread(new Runnable() {
            private int errorCount = 0;

            @Override
            public void run() {

                running = true;
                try {
                    errorCount = 0;
                    while (!Thread.currentThread().isInterrupted()) {

                        // errorCount is reset only when the thread starts, so six failed receives
                        // or acknowledgements in total end the thread, even with successful
                        // messages between them.
                        if (errorCount > 5) {
                            LogStaticWrapper.getLog().d("POSListener error. Please plug in the line again.");
                            return;
                        }
                        StringBuffer buffer = new StringBuffer();

                        if (proxy.getPosConnection().recvData(buffer, Integer.MAX_VALUE) < 0) {
                            errorCount++;
                            continue;
                        }

                        // acknowledge the received message
                        if (proxy.getPosConnection().writeData("\006", 500) < 0) {
                            errorCount++;
                            continue;
                        }

                        LogStaticWrapper.getLog().v("[02]" + Log.convert2Hex(buffer.toString(), 1));
                        LogStaticWrapper.getLog().v(Log.convert2Hex("\006", 0));

                        POSListenerEvent.notifyStart("Start handle command from POS");
                        processing = true;
                        // The first two characters of the received text are dropped before
                        // processing, and processing is true only while proxyProcess runs.
                        String response = proxy.proxyProcess(buffer.substring(2));
                        processing = false;
                        POSListenerEvent.notifyResult(response);
                        LogStaticWrapper.getLog().d("POSListener while:" + running);
                    }
                } catch (Exception e) {
                    LogStaticWrapper.getLog().d("POSListener exception:" + running);
                    LogStaticWrapper.getLog().exceptionLog(e);
                    e.printStackTrace();
                } finally {
                    running = false;
                    processing = false;
                    LogStaticWrapper.getLog().d("POSListener finally:" + running);
                    onFinish.run();
                }
            }
        }, "POSListener Thread");
        listenThread.start();
    }

    public void stop() {

        if (listenThread == null) {
            return;
        }

        if (listenThread.isInterrupted()) {
            return;
        }

        // The loop checks the interrupt only between messages, so the connection is closed as
        // well.
        listenThread.interrupt();
        proxy.getPosConnection().close();
        commSetting = null;
        int i = 0;
        // Polls running every 20 ms; after 25 polls, about 500 ms, it calls stop again and stops
        // waiting.
        while (running) {
            try {
                Thread.sleep(20);
                i++;
                LogStaticWrapper.getLog().d("POSListener stop count:" + i);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
            }
            if (i == 25) {
                stop();
                break;
            }
        }
    }

    public void setCommSetting(CommSetting commSetting) {

        this.commSetting = commSetting;
        this.proxy = proxyFactory.create(commSetting);
    }

    public boolean isRunning() {

        return running;
    }

    public boolean isProcessing() {
        LogStaticWrapper.getLog().d("POSListener isProcessing:" + processing);
        // Processing is reported only while the listening thread is still running.
        return running && processing;
    }
}
