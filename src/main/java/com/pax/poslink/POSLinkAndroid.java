/*
 * Initializes the library on Android and starts or stops the proxy listener. init picks a default
 * connection type from the device model, sets a default log location unless logging was
 * customised, runs the base setup, loads the dex code and installs the Android logger. It then
 * hands listener startup to a background task. initPOSListener either stops the listener when the
 * proxy is disabled, or builds the command handlers, proxy factory and listener, starts them, and
 * restarts them on USB attach. The static proxyStarted flag, shared by both, keeps a repeated init
 * from rebuilding a listener while the proxy stays enabled.
 */
package com.pax.poslink;

import android.content.Context;
import android.os.Build;

import com.pax.poslink.internal.TaskExecutor;
import com.pax.poslink.log.AndroidRealLog;
import com.pax.poslink.peripheries.NeptuneBase;
import com.pax.poslink.poslink.BasePOSLinkAndroid;
import com.pax.poslink.proxy.POSListener;
import com.pax.poslink.proxy.POSListenerLauncher;
import com.pax.poslink.proxy.ProxyFactoryAndroid;
import com.pax.poslink.proxy.commandHandler.CommandHandler;
import com.pax.poslink.proxy.commandHandler.CommandP00HandlerPOSListener;
import com.pax.poslink.proxy.commandHandler.CommandP02Handler;
import com.pax.poslink.proxy.commandHandler.CommandP04Handler;
import com.pax.poslink.proxy.commandHandler.CommandP06POSlistenerHandler;
import com.pax.poslink.usb.UsbUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class POSLinkAndroid {

    /**
     * Set true once initPOSListener has started the listener and false when it stops it. An SDK
     * level below 12 leaves it unchanged.
     */
    private static boolean proxyStarted = false;
    /**
     * Initialize POSLink
     *
     * @param context Application / Activity / Service Context. This parameter should not be null.
     */
    public static void init(Context context) {
        CommSetting commSetting = new CommSetting();
        // Build.MODEL is compared ignoring case, so "E500" or "e500" selects USB and any other
        // model selects TCP.
        if ("E500".equalsIgnoreCase(Build.MODEL)) {
            commSetting.setType("USB");
        } else {
            commSetting.setType("TCP");
        }
        init(context.getApplicationContext(), commSetting);
    }

    public static void init(final Context context, final CommSetting commSetting) {
        // With a null context nothing is set up, not even the logging defaults or the base init.
        if (context == null) {
            LogStaticWrapper.getLog().e("Initialization failed: Context is null");
            return;
        }

        if (!LogSetting.isCustomized()) {
            LogSetting.setLogMode(true);
            // default log path
            File logPath = context.getExternalFilesDir(null);
            // If external storage is unavailable the path is null; logging stays enabled but no
            // output path is set here.
            if (logPath != null) {
                LogSetting.setOutputPath(logPath.getAbsolutePath());
            } else {
                LogStaticWrapper.getLog().e("LogSetting init failed: getExternalFilesDir is null");
            }
        }

        // The base setup and dex loading run before the Android logger is installed, and all three
        // finish before the listener task is queued.
        BasePOSLinkAndroid.baseInit();
        loadDex(context);
        Log.setRealLogImpl(new AndroidRealLog());

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Runs initPOSListener on the first call, or whenever the setting disables the
                // proxy so a running listener gets stopped. A later init with the proxy still
                // enabled leaves the started listener alone.
                if (!proxyStarted || (commSetting != null && !commSetting.isEnableProxy())) {
                    initPOSListener(context.getApplicationContext(), commSetting);
                }
            }
        });
    }

    private static void loadDex(Context context) {
        try {
            // Any exception is printed and swallowed, so init goes on to install the logger and
            // queue the listener task.
            NeptuneBase.loadDex(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void initPOSListener(Context context, CommSetting commSetting) {
        // Disabling the proxy stops the launcher and clears the flag, so the next enabled init
        // builds the listener again.
        if(!commSetting.isEnableProxy()) {
            POSListenerLauncher.getInstance().stop();
            proxyStarted = false;
            return;
        }

        if (Build.VERSION.SDK_INT < 12) {
            return;
        }

        ProxyHostConnectionAndroid phc = new ProxyHostConnectionAndroid(context);
        List<CommandHandler> commandHandlers = new ArrayList<>();
        // The handlers are registered in a fixed order: P00, P02, P04, then P06.
        commandHandlers.add(new CommandP00HandlerPOSListener());
        commandHandlers.add(new CommandP02Handler());
        commandHandlers.add(new CommandP04Handler());
        commandHandlers.add(new CommandP06POSlistenerHandler());
        ProxyFactoryAndroid proxyFactory = new ProxyFactoryAndroid(context, commandHandlers, phc);

        POSListener posListener = new POSListener(proxyFactory);
        POSListenerLauncher.getInstance().init(posListener);
        POSListenerLauncher.getInstance().setCommSetting(commSetting);
        POSListenerLauncher.getInstance().start();

        // Each USB attach broadcast calls start again on the same launcher.
        UsbUtil.registerAttachDeviceBroadcast(context, new Runnable() {
            @Override
            public void run() {
                POSListenerLauncher.getInstance().start();
            }
        });

        // Set only after the launcher has started and the USB receiver is registered.
        proxyStarted = true;
    }
}
