/*
 * Static networking support; getInstance returns null until setup stores the app-specific instance
 * that supplies the base URL and session key. Setup also installs a TLS socket factory as the
 * HttpsURLConnection default and fetches the ConnectivityManager. Monitoring polls on a timer,
 * mostly trusting the active network state with an occasional ping, and broadcasts
 * INET_CONNECTION_STATUS_DID_CHANGE with a boolean extra whenever the cached availability flips.
 * Certificate checks use a lazily built trust manager factory whose certificates must chain to a
 * platform root.
 */
package com.velmeren.isskit.Webservice;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class NetworkingManager extends ActivityManagerBase {
    public abstract String getBaseUrl();

    public abstract String getSessionKey();

    public static final String INET_CONNECTION_STATUS_DID_CHANGE = "INET_CONNECTION_STATUS_DID_CHANGE";
    public static final String INET_CONNECTION_AVAILABLE_KEY = "INET_CONNECTION_AVAILABLE_KEY";

    /**
     * Ticks come every 10 s, and with the multiplier of 3 a ping runs at most once per three
     * ticks, about every 30 s.
     */
    private static final int INET_MONITORING_DELAY_MILLIS = 10 * 1000;
    private static final int INET_MONITORING_PING_DELAY_MULTIPLIER = 3;

    private static int sPingCounter;
    private static AsyncTask<Void, Void, Exception> sPingTask;

    private static volatile TrustManagerFactory sTrustManagerFactory;
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * A Handler built without a looper binds to the looper of the thread that first loads this
     * class, so timer ticks run there; sMainThreadHandler always uses the main looper.
     */
    private static Handler sInternetMonitoringHandler = new Handler();

    private static TLSSocketFactory sSocketFactory;
    private static ConnectivityManager sConnectivityManager;
    private static ConnectivityManager.NetworkCallback sNetworkCallback;

    private static volatile boolean sIsInternetAvailable = true;
    private static volatile boolean sIsInternetMonitoringActive = false;

    private static NetworkingManager sInstance;

    public static void setup(Context context, NetworkingManager instance) {
        ActivityManagerBase.setup(context);
        sInstance = instance;
        // Installed once; if creation fails the error is logged, the field stays null, and the
        // next setup call tries again.
        if (sSocketFactory == null) {
            try {
                sSocketFactory = new TLSSocketFactory();
                HttpsURLConnection.setDefaultSSLSocketFactory(sSocketFactory);
            } catch (Exception e) {
                LogManager.log(e);
            }
        }

        try {
            // If this lookup throws, the previous value is kept (null on the first call), and
            // isDefaultNetworkAvailable then reports the network as available.
            sConnectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception exception) {
            LogManager.log(exception, "ConnectivityManager unavailable!");
        }
    }

    public static NetworkingManager getInstance() {
        return sInstance;
    }

    private static Runnable sPingTimerRunnable = new Runnable() {
        @Override
        public void run() {
            boolean defaultNetworkAvailable = isDefaultNetworkAvailable();
            // Reset the ping count if coming back from disconnection
            if (defaultNetworkAvailable && !sIsInternetAvailable) {
                // This makes the first tick after the network returns confirm reachability with a
                // ping instead of trusting the network state.
                sPingCounter = 0;
            }
            // A tick at counter 0 with a network starts a ping, and its result raises the counter
            // to 1. The next two ticks use the network state only (1 to 2, then 2 to 3, wrapped to
            // 0), and the fourth tick pings again. With no default network, false is reported at
            // once.
            if (defaultNetworkAvailable && sPingCounter == 0) {
                sPingTask = new ConnectionCheckTask(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        onConnectionStatusChecked(true);
                    }

                    @Override
                    public void onError(Exception exception) {
                        onConnectionStatusChecked(false);
                    }
                });
                sPingTask.execute();
            } else {
                onConnectionStatusChecked(defaultNetworkAvailable);
            }
        }
    };

    private static void onConnectionStatusChecked(boolean isConnected) {
        // Every finished check, ping or not, clears the task, advances the counter modulo 3,
        // stores the result and schedules the next tick. Any pending tick is removed first, so
        // only one is queued.
        sPingTask = null;
        sPingCounter++;

        if (sPingCounter == INET_MONITORING_PING_DELAY_MULTIPLIER) {
            sPingCounter = 0;
        }

        setInternetAvailable(isConnected);

        sInternetMonitoringHandler.removeCallbacks(sPingTimerRunnable);
        sInternetMonitoringHandler.postDelayed(sPingTimerRunnable, INET_MONITORING_DELAY_MILLIS);
    }

    /**
     * The equality guard keeps registering and unregistering the callback paired. On Android N and
     * later, a gained or lost default network restarts the cycle at once; otherwise the timer
     * alone drives checks. The final resetPing starts the loop when turning on and stops it when
     * turning off.
     */
    public static void setInternetMonitoringActive(boolean active) {
        if (sIsInternetMonitoringActive == active) {
            return;
        }

        sIsInternetMonitoringActive = active;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && sConnectivityManager != null) {
            if (sNetworkCallback == null) {
                // Created once and reused, so unregister receives the same object that was
                // registered.
                sNetworkCallback = new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        resetPing();
                    }

                    @Override
                    public void onLost(Network network) {
                        resetPing();
                    }
                };
            }

            if (active) {
                sConnectivityManager.registerDefaultNetworkCallback(sNetworkCallback);
            } else {
                sConnectivityManager.unregisterNetworkCallback(sNetworkCallback);
            }
        }

        resetPing();
    }

    private static void resetPing() {
        // Any reset still waiting on the main handler is dropped, so a burst of network events
        // leads to a single reset.
        sMainThreadHandler.removeCallbacksAndMessages(null);
        sMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread. Zeroing the counter makes the next tick ping; the
                // pending tick is removed and a running ping cancelled. A cancelled task never
                // reports back, so it cannot schedule a second timer, and when monitoring is
                // active a tick runs now and schedules the rest.
                sPingCounter = 0;
                sInternetMonitoringHandler.removeCallbacks(sPingTimerRunnable);
                if (sPingTask != null) {
                    sPingTask.cancel(false);
                    sPingTask = null;
                }

                if (sIsInternetMonitoringActive) {
                   sPingTimerRunnable.run();
                }
            }
        });
    }

    public static boolean isInternetAvailable() {
        return sIsInternetAvailable;
    }

    /**
     * A broadcast is sent only on a real change; because the flag starts true, a first successful
     * check sends nothing.
     */
    private static void setInternetAvailable(Boolean isAvailable) {
        if (sIsInternetAvailable == isAvailable) {
            return;
        }

        sIsInternetAvailable = isAvailable;

        Intent intent = new Intent(INET_CONNECTION_STATUS_DID_CHANGE);
        intent.putExtra(INET_CONNECTION_AVAILABLE_KEY, isAvailable);
        BroadcastManager.sendBroadcastOnMainThread(intent);
    }

    public static boolean isDefaultNetworkAvailable() {
        if (sConnectivityManager == null) {
            return true; // No ConnectivityManager, assuming connection is available
        }
        NetworkInfo networkInfo = sConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static class ConnectionCheckTask extends AsyncTask<Void, Void, Exception> {
        private static final String PING_COMMAND = "/system/bin/ping -c 1 8.8.8.8";

        private Callback<Void> mCallback;

        ConnectionCheckTask(Callback<Void> callback) {
            mCallback = callback;
        }

        /**
         * Runs the system ping binary once with a single packet, off the main thread. Exit status
         * 0 returns null for success; any other status, or a failure to start the process, comes
         * back as an exception. The process is destroyed in every case.
         */
        @Override
        protected Exception doInBackground(Void... voids) {
            try {
                Process p = Runtime.getRuntime().exec(PING_COMMAND);
                try {
                    int pingResult = p.waitFor();
                    return pingResult == 0 ? null : new Exception("Ping failed");
                } finally {
                    p.destroy();
                }
            } catch (Exception e) {
                return e;
            }
        }

        @Override
        protected void onCancelled(Exception exception) {
            // Dropping the callback ensures a cancelled check never reports; resetPing restarts
            // the cycle itself.
            mCallback = null;
        }

        @Override
        protected void onPostExecute(Exception exception) {
            if (mCallback == null) {
                return;
            }
            if (exception == null) {
                mCallback.onSuccess(null);
            } else {
                mCallback.onError(exception);
            }
        }
    }

    /**
     * With a factory already built, the check runs on the calling thread; otherwise it runs on the
     * builder thread, so the callback may arrive off the main thread. Each X509 trust manager is
     * tried with auth type RSA, the first that accepts the chain reports success, and if none does
     * a single error is reported.
     */
    public static void verifyCerts(final X509Certificate[] certificates, final Callback<Void> callback) {
        final Runnable verifyRunnable = new Runnable() {
            @Override
            public void run() {
                TrustManager[] trustManagers = sTrustManagerFactory.getTrustManagers();
                for (TrustManager trustManager : trustManagers) {
                    if (trustManager instanceof X509TrustManager) {
                        X509TrustManager x509TrustManager = (X509TrustManager)trustManager;
                        try {
                            x509TrustManager.checkServerTrusted(certificates, "RSA");
                            callback.onSuccess(null);
                            return;
                        } catch (Exception e) {
                            // Not trusted by this manager, try the next one
                        }
                    }
                }
                callback.onError(new Exception("Could not verify certs."));
            }
        };

        if (sTrustManagerFactory != null) {
            verifyRunnable.run();
        } else {
            createTrustManagerFactory(new Callback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    verifyRunnable.run();
                }

                @Override
                public void onError(Exception exception) {
                    callback.onError(exception);
                }
            });
        }
    }

    /**
     * Runs on a new thread under the class lock, so builders never overlap. A keystore that loads
     * from the cache file is used as is. Otherwise each downloaded certificate must pass
     * verifyIssuedByPlatformRoot and is stored under its URL host in an empty keystore. That
     * keystore is then written under the file name the first step loads. Any failure goes to
     * onError and leaves the factory as it was.
     */
    private static void createTrustManagerFactory(final Callback<Void> callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (NetworkingManager.class) {
                    try {
                        KeyStore keyStore = AssetManager.loadKeyStore("ssl_certs.jks", null);
                        if (keyStore != null) {
                            sTrustManagerFactory = getTrustManagerFactory(keyStore);
                            callback.onSuccess(null);
                            return;
                        }

                        keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                        keyStore.load(null, null);

                        List<String> certURLs = Arrays.asList(
                                "http://crt.comodoca.com/COMODORSADomainValidationSecureServerCA.crt",
                                "http://crt.sectigo.com/SectigoRSADomainValidationSecureServerCA.crt"
                        );

                        for (String urlString : certURLs) {
                            URL url = new URL(urlString);
                            Certificate certificate = downloadCert(url);
                            verifyIssuedByPlatformRoot((X509Certificate) certificate);
                            keyStore.setCertificateEntry(url.getHost(), certificate);
                        }
                        AssetManager.writeToFile(keyStore, "ssl_certs.jks", null);
                        sTrustManagerFactory = getTrustManagerFactory(keyStore);
                        callback.onSuccess(null);
                    } catch (Exception e) {
                        callback.onError(e);
                    }
                }
            }
        }).start();
    }

    private static TrustManagerFactory getTrustManagerFactory(KeyStore keyStore) throws Exception {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        return trustManagerFactory;
    }

    private static void verifyIssuedByPlatformRoot(X509Certificate certificate) throws Exception {
        // A null keystore gives the platform's default trust anchors. The certificate passes if
        // some accepted issuer has a subject equal to its issuer name and that issuer's public key
        // verifies its signature; a name match with a bad signature moves on to the next
        // candidate.
        TrustManagerFactory platformFactory = getTrustManagerFactory(null);
        for (TrustManager trustManager : platformFactory.getTrustManagers()) {
            if (!(trustManager instanceof X509TrustManager)) {
                continue;
            }
            for (X509Certificate issuer : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
                if (!issuer.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
                    continue;
                }
                try {
                    certificate.verify(issuer.getPublicKey());
                    return;
                } catch (Exception e) {
                    // Signature does not match this issuer, try the next one
                }
            }
        }
        throw new CertificateException("Certificate is not issued by a platform root.");
    }

    private static Certificate downloadCert(URL url) throws Exception {
        // Parses one X.509 certificate from the URL's stream and closes the stream even when
        // parsing fails.
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        InputStream inputStream = url.openStream();
        try {
            return certificateFactory.generateCertificate(inputStream);
        } finally {
            inputStream.close();
        }
    }
}
