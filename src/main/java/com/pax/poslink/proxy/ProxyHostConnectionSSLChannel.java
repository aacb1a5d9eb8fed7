/*
 * Opens a TLS 1.2 socket to a proxy host, writes request strings as ISO-8859-1 bytes and reads the
 * reply one byte at a time into a caller's buffer. The constructor builds two SSL contexts once:
 * one from the platform defaults and one that also accepts the two embedded PEM certificates.
 * connect picks the second when the URL contains any entry of the host list. Every connect outcome
 * is written into the shared transResult object, send keeps its data for resend, and disconnect
 * closes the socket only while connectState is 0, which a successful connect restores.
 */
package com.pax.poslink.proxy;

import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.ssl.SSLSocketClient;
import com.pax.poslink.ssl.SSLUtil;
import com.pax.poslink.util.LogStaticWrapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class ProxyHostConnectionSSLChannel implements ProxyHostConnection {
    private SSLSocketClient socketClient;
    /**
     * One object for the life of the connection, returned by reference from connect and reconnect,
     * so each call overwrites the Code and Msg a caller may still hold from an earlier call.
     */
    protected ProcessTransResult transResult = new ProcessTransResult();
    /**
     * Returned by recv when the time limit passes with nothing read; I/O failures return -1
     * instead, so callers can tell the two apart.
     */
    public static final int TIMEOUT_ERROR = -2;
    /**
     * 0 lets disconnect close the socket; disconnect sets 1 so repeated calls skip the close, and
     * a successful connect sets it back to 0.
     */
    private int connectState = 0;
    /**
     * Null until the first send, which is how resend detects that there is nothing to repeat.
     */
    private String lastSentData;
    private Thread connectThread;
    private String host;
    private int port;
    //trusted Hosts
    private static final String[] trustedHosts = {
            "t.tlsrelay.example",
            "192.168.6.18",
            "g1.tlsrelay.example"
    };

    //ssl context
    private SSLContext customSslContext;
    private SSLContext defaultSslContext;

    public ProxyHostConnectionSSLChannel() {
        //custom SSL context with host certificate in list
        InputStream[] hostCAList = {};
        // getBytes with a named charset can throw UnsupportedEncodingException; the catch builds
        // the same two PEM strings again using the platform default charset.
        try {
            hostCAList = new InputStream[]{
                    new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\nov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\nYJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\nwx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\noxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\nPTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\nvs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\nRvo=\n-----END CERTIFICATE-----".getBytes("ISO-8859-1")),
                    new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\nJP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\nsAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\npjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\nT5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\nl47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\nh/M=\n-----END CERTIFICATE-----"
                            .getBytes("ISO-8859-1"))
            };
        } catch (UnsupportedEncodingException e) {
            //in case of using "ISO-8859-1" has not been supported
            e.printStackTrace();
            hostCAList = new InputStream[]{
                    new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJAI0XutN4rHA9MA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTEwOTAyMDIxNjUzWhcNMzEwODI4MDIxNjUzWjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDSUHb3\nov6KsYBp4mFiJmL9zMCBf20Cn9ZVntjmeCVg/a0z01ldR4wr1ZaHTsm9yScVEz9a\nYJkpKP8SoK/aZOQJYE5OS0M5VYXKxft1oeXa+dbDSsEuDA3iGDJ+Aq2V+0klLgZN\nwx2oM39mWqDK5pgKSCiwGJY6Vc0tIwpJo+dQwwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFPRw4sZ83KIYoxiWMbcbJ4FwmIQ7MIHWBgNVHSMEgc4wgcuAFPRw4sZ83KIY\noxiWMbcbJ4FwmIQ7oYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQCNF7rTeKxw\nPTAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAwz60r76GYmdA34BZKtzAN734lrbGwy+NyT6tl/9x\nvs4xbauve7Srl2rYBL+tXsPU6WsP1z2CEqrYCEa5uv62fq8mR5pLhyoID3Tly6j8\n2gRm5B96mcQoFN3pLBNElax/gkS4gophkO0rNXm4Y8gl9gqTVvRL1gBFRJXyF/oE\nRvo=\n-----END CERTIFICATE-----"
                            .getBytes()),
                    new ByteArrayInputStream("-----BEGIN CERTIFICATE-----\nMIID7jCCA1egAwIBAgIJALql3ILn/dqmMA0GCSqGSIb3DQEBBQUAMIGhMQswCQYD\nVQQGEwJVUzERMA8GA1UECBMITmV3IFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAw\nHgYDVQQKExdQQVhEYXRhIFRlY2hub2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0\nYUNBMRIwEAYDVQQDEwlQQVhEYXRhQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRA\ncGF4ZGF0YS5jb20wHhcNMTExMTE2MDgxMTU0WhcNMzExMTExMDgxMTU0WjCBoTEL\nMAkGA1UEBhMCVVMxETAPBgNVBAgTCE5ldyBZb3JrMREwDwYDVQQHEwhOZXcgWW9y\nazEgMB4GA1UEChMXUEFYRGF0YSBUZWNobm9sb2d5IENvcnAxEjAQBgNVBAsTCVBB\nWERhdGFDQTESMBAGA1UEAxMJUEFYRGF0YUNBMSIwIAYJKoZIhvcNAQkBFhNzdXBw\nb3J0QHBheGRhdGEuY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCuJAQ8\nJP/87hIfPJRo9SEs/2qMxl30V8byfHVz4xirYpeEAfAAZ9PvOTH7ez+qF28g41s0\n8AOobHVEUbt3orj5fy+CSUpk4YG8LQXJNYTDBdJmZEdJReEgkATL3EcWtkbaTuLA\nsAqouRjm81IhZAQqIgTlmtmBXByQyTAJlzhIbwIDAQABo4IBKjCCASYwHQYDVR0O\nBBYEFGoZ7N8w0n/E9Ck55i72egQOAJyFMIHWBgNVHSMEgc4wgcuAFGoZ7N8w0n/E\n9Ck55i72egQOAJyFoYGnpIGkMIGhMQswCQYDVQQGEwJVUzERMA8GA1UECBMITmV3\nIFlvcmsxETAPBgNVBAcTCE5ldyBZb3JrMSAwHgYDVQQKExdQQVhEYXRhIFRlY2hu\nb2xvZ3kgQ29ycDESMBAGA1UECxMJUEFYRGF0YUNBMRIwEAYDVQQDEwlQQVhEYXRh\nQ0ExIjAgBgkqhkiG9w0BCQEWE3N1cHBvcnRAcGF4ZGF0YS5jb22CCQC6pdyC5/3a\npjAMBgNVHRMEBTADAQH/MAsGA1UdDwQEAwIBBjARBglghkgBhvhCAQEEBAMCAQYw\nDQYJKoZIhvcNAQEFBQADgYEAP9ehQlY1fEP/w/trAh0SN0168LyRFiwOulSdxNm3\nT5yVD9qxPZTTIc6/2Y4snisyXsPLknHiaIuunxcR1+/rMGM1M4mR2XSZ+9+3ndv3\nl47xR0k01m/fjULiyCJ7syLbv3hRKzgZMyni4xQP1Cfss6FVvNq4omsU6eGqXkBw\nh/M=\n-----END CERTIFICATE-----"
                            .getBytes())
            };
        }

        try {
            // Passing null key and trust managers to init makes the JSSE use its default trust
            // store and no client key material.
            defaultSslContext = SSLContext.getInstance("TLSv1.2");
            defaultSslContext.init(null, null, new SecureRandom());
            //custom SSLContext trusting the listed host certificates plus the default ones
            List<TrustManager> tmArray = new ArrayList<>();
            // Each PEM stream may yield several trust managers; all of them are gathered into one
            // list in stream order.
            for (InputStream hostCA : hostCAList) {
                Collections.addAll(tmArray, SSLUtil.getSpecificTrustManagersFromPem(hostCA));
            }
            customSslContext = SSLUtil.createSSLContextSpecificCertAndDefaultCert(tmArray.toArray(new TrustManager[tmArray.size()]));
        } catch (Exception e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            try {
                handleError(e);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
    }

    @Override
    public ProcessTransResult connect(String url, int port, int timeout) throws IOException {
        // Stored before the attempt so reconnect can repeat it even after a failed connect.
        this.host = url;
        this.port = port;
        try {
            boolean isTrustedHost = false;
            // Plain substring test on the whole URL, so a scheme, port or path around a listed
            // entry still matches; the first match ends the loop.
            for (String trustedHost : trustedHosts) {
                if (url.contains(trustedHost)) {
                    isTrustedHost = true;
                    break;
                }
            }
            // The previous client is closed before being replaced; a close failure is only logged
            // and does not stop the new connection.
            if (socketClient != null) {
                try {
                    socketClient.close();
                } catch (IOException e) {
                    LogStaticWrapper.getLog().exceptionLog(e);
                }
            }
            socketClient = new SSLSocketClient(isTrustedHost ? customSslContext : defaultSslContext);
            // The timeout is clamped into 3000..15000: 500 becomes 3000, 60000 becomes 15000, 8000
            // is kept.
            socketClient.connect(url, port, Math.min(15000, Math.max(3000, timeout)));
            LogStaticWrapper.getLog().v("url:" + url + "  port:" + port);
        } catch (UnknownHostException e) {
            transResult.Msg = "IP FORMAT ERROR";
            LogStaticWrapper.getLog().e("Unknown Host=" + url + ", port" + port);
            handleError(e);
            return transResult;
        } catch (IOException e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleError(e);
            return transResult;
        } catch (Exception e) {
            transResult.Msg = "POSLINK PROXY ERROR: SSL CONNECT ERROR";
            handleError(e);
            return transResult;
        }
        // Only Code is reset here; Msg is not cleared, so after an earlier failure it still holds
        // that failure's text.
        transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
        connectState = 0;
        return transResult;
    }

    /**
     * Any IOException from close propagates, so connect can throw instead of returning its error
     * result.
     */
    private void handleError(Exception e) throws IOException {
        transResult.Code = ProcessTransResult.ProcessTransResultCode.ERROR;
        LogStaticWrapper.getLog().v(transResult.Msg);
        if (e != null) {
            LogStaticWrapper.getLog().exceptionLog(e);
        }
        if (socketClient != null) {
            socketClient.close();
        }
    }

    @Override
    public ProcessTransResult reconnect(int timeout) throws IOException {
        // Before any connect, host is null; url.contains then throws NullPointerException, which
        // connect's generic catch turns into an SSL CONNECT ERROR result.
        return connect(host, port, timeout);
    }

    @Override
    public int send(String sendData, int timeout) {
        lastSentData = sendData;
        int sendCount = 0;
        try {
            // ISO-8859-1 maps each char in 0..255 to one byte, so the byte count written matches
            // the string length for such text. Any exception, including a null socketClient, makes
            // send return -1.
            sendCount = socketClient.write(sendData.getBytes("iso-8859-1"));
            // Every successful write is followed by a 50 ms sleep before send returns.
            pause(50);
        } catch (Exception e) {
            e.printStackTrace();
            LogStaticWrapper.getLog().exceptionLog(e);
            return -1;
        }
        return sendCount;
    }

    @Override
    public int resend(int timeout) {
        // Without a prior send there is nothing to repeat, so -1 is returned without touching the
        // socket.
        if (lastSentData == null) {
            return -1;
        }
        return send(lastSentData, timeout);
    }

    @Override
    public int recv(int expectedRecvBytes, int timeout, StringBuffer resData) {
        // A request for zero bytes returns 0 at once without reading.
        if (expectedRecvBytes == 0) {
            return expectedRecvBytes;
        }
        int maxReceiveCount = expectedRecvBytes;
        // Each pass checks the timeout against this start time, drains whatever bytes are
        // available, and returns as soon as resData is non-empty. A call can therefore return
        // fewer bytes than expected: asking for 10 with 4 available returns 4.
        long timerCount = System.currentTimeMillis();
        while (true) {
            //Receiving data
            if (isTimedOut(timerCount, timeout)) {
                return TIMEOUT_ERROR;
            }
            try {
                // The cap is on resData's total length, so content already in the buffer on entry
                // counts toward it and is included in the returned length.
                while (socketClient.available() && resData.length() < maxReceiveCount) {
                    // Decoding one byte as ISO-8859-1 yields exactly one char, so resData length
                    // equals the number of bytes read.
                    resData.append(new String(socketClient.read(1), Charset.forName("iso-8859-1")));
                }
            } catch (Exception e) {
                LogStaticWrapper.getLog().exceptionLog(e);
                e.printStackTrace();
                return -1;
            }
            if (resData.length() != 0) {
                return resData.length();
            }
        }
    }

    /**
     * Restores the interrupt flag after an interrupted sleep, so callers further up can still see
     * the interrupt.
     */
    private static void pause(int napTime) {
        try {
            Thread.sleep(napTime);
        } catch (InterruptedException e) {
            LogStaticWrapper.getLog().exceptionLog(e);
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public int disconnect() {
        // Acts only in state 0; a second disconnect just sets state 1 again and returns 0.
        if (connectState == 0) {
            if (connectThread != null) {
                connectThread.interrupt();
            }
            try {
                if (socketClient != null)
                    socketClient.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connectState = 1;
        return 0;
    }


    private boolean isTimedOut(long startTime, int timeout) {
        long currentTime = System.currentTimeMillis();
        long costTime = currentTime - startTime;
        // Strictly greater: with a 1000 limit, 1000 ms elapsed is not a timeout but 1001 is. A
        // negative limit times out on the first check.
        return timeout < costTime;
    }

    @Override
    public boolean isNetworkAvailable() {
        // No check is made; the result is true on every call.
        return true;
    }
}
