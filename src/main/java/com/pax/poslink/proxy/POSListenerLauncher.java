/*
 * Keeps a single shared POSListener started while proxy mode is enabled, retrying on a timer until
 * a start attempt holds. A listener registered in the static block reacts to each non-null
 * CommSetting: proxy-enabled settings of a supported type go to setCommSetting and then start, any
 * other setting calls stop, and nothing changes while a proxy command is being processed. init
 * must supply the POSListener before start or setCommSetting can start anything. listenerStarted
 * and connectError record the last attempt and decide whether the timer tries again.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.CommSetting;
import com.pax.poslink.PosLink;
import com.pax.poslink.setting.POSLinkCommSettingListenerManager;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class POSListenerLauncher {
    private static volatile POSListenerLauncher instance = null;

    static {
        // Registration happens when the class is initialized, so settings changes are followed
        // only after POSListenerLauncher is first used.
        POSLinkCommSettingListenerManager.addListener(new POSLinkCommSettingListenerManager.POSLinkCommSettingListener() {
            @Override
            public void onSet(CommSetting commSetting) {

                if (commSetting != null) {

                    LogStaticWrapper.getLog().d("POSLinkCommSettingListener:" + commSetting.isEnableProxy());

                    if (POSListenerLauncher.getInstance().isProxyProcessing()) {
                        return;
                    }


                    if (commSetting.isEnableProxy() && ProxyUtil.SUPPORT_COMM_TYPE.contains(commSetting.getType())) {

                        POSListenerLauncher.getInstance().setCommSetting(commSetting);
                        POSListenerLauncher.getInstance().start();


                    } else {
                        POSListenerLauncher.getInstance().stop();

                    }
                }
            }
        });
    }

    private ScheduledExecutorService timer;

    public static POSListenerLauncher getInstance() {

        // Double-checked locking; the volatile field lets the unsynchronized check see a fully
        // built instance.
        if (instance == null) {
            synchronized (POSListenerLauncher.class) {

                if (instance == null) {

                    instance = new POSListenerLauncher();
                }
            }
        }

        return instance;
    }

    private POSListenerLauncher() {
    }

    private POSListener listener;
    private volatile boolean listenerStarted;
    private volatile boolean connectError;

    public void init(POSListener listener) {

        this.listener = listener;
    }

    public void start() {

        // A true result means no attempt was made; otherwise a start was tried and the timer keeps
        // calling tryStartListener, even after a successful attempt, until it reports true.
        if (tryStartListener()) {
            return;
        }

        startTimer();
    }

    private boolean tryStartListener() {

        // After a connect error, connectError stays true until stop, so each timer tick tries
        // again.
        if (listenerStarted && !connectError) {
            return true;
        }

        if (listener != null && listener.isRunning()) {
            return true;
        }

        if (PosLink.isProcessing()) {
            return true;
        }

        try {
            LogStaticWrapper.getLog().d("start pos listener");
            if (listener != null) {
                // Set before starting because listener.start may run onFinish at once, for example
                // when it has no Proxy, which clears the flag again.
                listenerStarted = true;
                listener.start(new Runnable() {

                    @Override
                    public void run() {

                        listenerStarted = false;
                    }
                });
            }
            LogStaticWrapper.getLog().d("start pos listener finish");
        } catch (IOException e) {
            connectError = true;
            LogStaticWrapper.getLog().d("pos listener connect error");
        }
        return false;
    }

    private void startTimer() {

        if (timer != null) {
            // Shutting down the old executor keeps a single retry schedule active.
            timer.shutdownNow();
        }

        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable);
                thread.setName("Timer Single Thread");
                return thread;
            }
        });

        // First retry after 2 s, then every 2 s.
        timer.scheduleAtFixedRate(new Runnable() {

            @Override
            public void run() {

                LogStaticWrapper.getLog().d("POS listener timer runs");
                if (!timer.isShutdown()) {
                    tryStartListener();
                }
            }
        }, 2000L, 2000L, TimeUnit.MILLISECONDS);
    }

    public void stop() {

        // With nothing started, only the retry timer is cancelled.
        if (!listenerStarted) {
            if (timer != null) {
                timer.shutdownNow();
            }
            return;
        }
        LogStaticWrapper.getLog().d("POS Listener Launcher stop");

        if (timer != null) {
            timer.shutdownNow();
        }

        LogStaticWrapper.getLog().d("POS Listener Launcher timer shutdown");

        if (listener != null) {
            listener.stop();
        }

        LogStaticWrapper.getLog().d("POS Listener Launcher stop finish");
        // Flags are cleared after listener.stop has waited for the thread, so the next attempt
        // starts from a clean state.
        listenerStarted = false;
        connectError = false;
    }

    public void setCommSetting(CommSetting commSetting) {

        // Any running listener is stopped before its Proxy is rebuilt; while PosLink reports
        // processing, the new settings are not passed on.
        stop();
        if (!PosLink.isProcessing() && listener != null) {
            listener.setCommSetting(commSetting);
        }
    }

    public boolean isProxyProcessing() {

        return listener != null && listener.isProcessing();
    }
}
