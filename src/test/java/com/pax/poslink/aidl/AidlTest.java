package com.pax.poslink.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.fullIntegration.AuthorizeCard;
import com.pax.poslink.fullIntegration.FullIntegrationTest;
import com.pax.us.pay.std.ecr.POSLinkBridge;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubs.paxterminal.TerminalStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Transactions through the payment service bound over AIDL; the service stands in the test and
 * hands each request on to the terminal stand-in over TCP.
 */
@RunWith(RobolectricTestRunner.class)
public class AidlTest {
    private static final String SERVICE_PACKAGE = PaxAIDLConnection.FULL_INTEGRATION;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Pool threads do the work ProcessTrans must not do on the main thread: the test's own
     * transaction and StepService's forwarded request. tearDown interrupts them.
     */
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private TerminalStandIn terminal;
    private StepService stepService;

    @Before
    public void setUp() throws Exception {
        LogSetting.setLogMode(false);
        terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP);
        ComponentName service = new ComponentName(SERVICE_PACKAGE, SERVICE_PACKAGE + ".EcrService");
        // The package manager must know both the component and its intent filter before a bind to
        // this action can resolve.
        shadowOf(context.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(context.getPackageManager()).addIntentFilterForService(service,
                new IntentFilter("com.pax.us.std.poslink.aidl"));
        ShadowApplication app = shadowOf((android.app.Application) context);
        // Robolectric answers bindService with this binder only for an intent equal to the mapped
        // one, so bindIntent must produce the same action and package the library binds with.
        app.setComponentNameAndServiceForBindServiceForIntent(bindIntent("com.pax.us.std.poslink.aidl"), service,
                new POSLinkBridge.Stub() {
                    @Override
                    public String doTrans(String request) throws RemoteException {
                        try {
                            // The request JSON carries the packed frame under "msg", and the
                            // terminal's answer goes back under the same key. A malformed request
                            // reaches the caller as a RemoteException.
                            return new JSONObject().put("msg", terminalAnswer(new JSONObject(request).getString("msg"))).toString();
                        } catch (JSONException e) {
                            throw new RemoteException(e.getMessage());
                        }
                    }

                    @Override
                    public String sendMsg(String msg) {
                        return msg;
                    }
                });
        app.setComponentNameAndServiceForBindServiceForIntent(bindIntent("com.pax.POSLinkMessengerService"), service,
                new Messenger(new Handler(Looper.getMainLooper())).getBinder());
        app.setComponentNameAndServiceForBindServiceForIntent(bindIntent("com.pax.us.std.poslink.callback.aidl"), service,
                new Messenger(stepService = new StepService()).getBinder());
    }

    @After
    public void tearDown() throws IOException {
        threads.shutdownNow();
        terminal.close();
        // Restores the logging that setUp switched off.
        LogSetting.setLogMode(true);
    }

    private static Intent bindIntent(String action) {
        return new Intent(action).setPackage(SERVICE_PACKAGE);
    }

    /** The service's own link to the terminal: the packed frame goes out as it came. */
    private String terminalAnswer(String frame) {
        // Each call opens a new TCP link and blocks until the terminal answers or the timeout set
        // by FullIntegrationTest.tcp runs out, so callers keep it off the main thread.
        PosLink link = new PosLink(context);
        link.SetCommSetting(FullIntegrationTest.tcp(terminal.port()));
        return link.ProcessTrans(Collections.singletonList(frame)).Response;
    }

    private static CommSetting aidl() {
        CommSetting aidl = new CommSetting();
        aidl.setType(CommSetting.AIDL);
        aidl.setTimeOut("30000");
        return aidl;
    }

    @Test
    public void poslinkTransactionGoesThroughBoundService() throws Exception {
        final PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(aidl());
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("INIT");
        posLink.ManageRequest = request;

        // the bind is answered on the main looper while the transaction waits for it
        Future<ProcessTransResult> work = threads.submit((Callable<ProcessTransResult>) posLink::ProcessTrans);
        // The loop runs at most 600 rounds of 50 ms, about 30 seconds, the same span as the 30000
        // timeout. Each round runs the main looper's queued work, which includes the service
        // connection callback.
        for (int i = 0; i < 600 && !work.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After the loop the result is either ready, or the one-second wait fails with a
        // TimeoutException.
        ProcessTransResult result = work.get(1, TimeUnit.SECONDS);
        // result.Msg is the assertion message, so a failed transaction shows the library's reason.
        assertEquals(result.Msg, ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("000000", posLink.ManageResponse.ResultCode);
        assertFalse(posLink.ManageResponse.SN.isEmpty());
    }

    /**
     * The service asks for the PIN, reports a PIN digit, then closes the step and answers with
     * what the terminal said.
     */
    @Test
    public void authorizeCardStepsReachTheApp() throws Exception {
        final List<String> seen = new ArrayList<>();
        final AuthorizeCard.AuthorizeRequest request = new AuthorizeCard.AuthorizeRequest();
        request.setAmount("1000");
        final AuthorizeCard.AuthorizeCallback steps = new AuthorizeCard.AuthorizeCallback() {
            @Override
            public void onEnterPinStart() {
                seen.add("enterPin");
                // The PIN handlers are registered inside the ENTER_PIN step, and pinEntered is
                // called only afterwards, so every later step message finds them in place.
                AuthorizeCard.getInstance().handleInputPinStart(new AuthorizeCard.EnterPinCallBack() {
                    @Override
                    public void onAddedPinCharacter() {
                        seen.add("pinChar");
                    }

                    @Override
                    public void onClearPin() {
                        seen.add("clear");
                    }
                }, new AuthorizeCard.AuthorizeCurrentStepCallback() {
                    @Override
                    public void onLastPinTry() {
                        seen.add("lastTry");
                    }

                    @Override
                    public void onSuccess() {
                        seen.add("pinDone");
                    }

                    @Override
                    public void onFail(String code, String msg) {
                        seen.add("fail " + code);
                    }
                });
                stepService.pinEntered();
            }
        };
        // awaitFinish pumps the main looper, where both the step callbacks and the final response
        // are delivered.
        AuthorizeCard.AuthorizeResponse response = FullIntegrationTest.awaitFinish(
                (BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> cb) -> AuthorizeCard.authorize(context, request, aidl(), cb, steps));
        // The expected order puts lastTry ahead of pinChar, so it is reported before any message
        // from pinEntered is handled. Neither "clear" nor any "fail" entry may appear.
        assertEquals(Arrays.asList("enterPin", "lastTry", "pinChar", "pinDone"), seen);
        assertEquals("000000", response.getResultCode());
    }

    /** The payment service's side of the callback link (what=1 register, 2 request, 3 event, 6 forward, 4 reply). */
    private class StepService extends Handler {
        private Messenger client;
        private String request;

        StepService() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // The registering message's replyTo is the app-side Messenger that receives every
                // later send. A request arriving before registration would make send fail on a
                // null client.
                client = msg.replyTo;
            } else if (msg.what == 2) {
                // The request is kept so that pinEntered can forward it once the PIN step is over.
                request = msg.getData().getString("MSG_JSON");
                // Every request is answered at once with an ENTER_PIN event, which is what
                // triggers onEnterPinStart.
                send(3, "{\"state\":\"ENTER_PIN\",\"can_send_back\":true,\"value\":\"1\"}");
            }
        }

        void pinEntered() {
            send(3, "{\"state\":\"ADD_PIN_CHAR\",\"can_send_back\":false}");
            send(6, "{\"state\":\"ENTER_PIN\"}");
            // The reply comes from a pool thread because terminalAnswer runs ProcessTrans, which
            // refuses the main thread this method runs on. The lambda returns null, which makes it
            // a Callable that may throw the checked JSONException.
            threads.submit(() -> {
                send(4, new JSONObject().put("msg", terminalAnswer(new JSONObject(request).getString("msg"))).toString());
                return null;
            });
        }

        private void send(int what, String json) {
            // Each message carries its JSON under "MSG_JSON", the same key handleMessage reads
            // from incoming requests.
            Message message = Message.obtain(null, what);
            message.getData().putString("MSG_JSON", json);
            try {
                client.send(message);
            } catch (RemoteException e) {
                // A failed send is rethrown unchecked, so it fails the test from inside
                // handleMessage or from the pool thread.
                throw new IllegalStateException(e);
            }
        }
    }
}
