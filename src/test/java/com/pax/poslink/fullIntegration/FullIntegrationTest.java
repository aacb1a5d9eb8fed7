package com.pax.poslink.fullIntegration;

import android.content.Context;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.aidl.BasePOSLinkCallback;
import com.pax.poslink.base.BaseResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.paxterminal.TerminalStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The full-integration commands against the terminal stand-in over TCP. */
@RunWith(RobolectricTestRunner.class)
public class FullIntegrationTest {
    private static TerminalStandIn terminal;
    private final Context context = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startTerminal() throws Exception {
        // Logging stays off while the class runs and is switched back on in stopTerminal.
        LogSetting.setLogMode(false);
        terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP);
    }

    @AfterClass
    public static void stopTerminal() throws IOException {
        terminal.close();
        LogSetting.setLogMode(true);
    }

    public static CommSetting tcp(int port) {
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.TCP);
        // The loopback address is fixed, so the port is the only setting that differs between
        // callers.
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(port));
        // awaitFinish's 600 rounds of 50 ms cover the same 30 seconds, and offMainThread waits up
        // to 60.
        setting.setTimeOut("30000");
        return setting;
    }

    @Test
    public void blockingCommandsAnswerWhatWasAsked() throws Exception {
        final CommSetting setting = tcp(terminal.port());
        Init.InitResponse init = offMainThread(() -> Init.init(context, setting));
        assertEquals("000000", init.getResultCode());
        assertEquals("TerminalStandIn", init.getAppName());
        assertFalse(init.getAppVersion().isEmpty());

        final EMVTLVData.SetTLVRequest set = new EMVTLVData.SetTLVRequest();
        set.setEMVData("9F1A0208405F2A020978");
        // Setting two entries returns the tags of what was set, in order. The following get asks
        // for one of them back.
        assertEquals("9F1A5F2A", offMainThread(() -> EMVTLVData.setEMVTLVData(context, set, setting)).getTagList());
        final EMVTLVData.GetTLVRequest get = new EMVTLVData.GetTLVRequest();
        get.setTagList("5F2A");
        EMVTLVData.GetTLVResponse tlv = offMainThread(() -> EMVTLVData.getEMVTLVData(context, get, setting));
        assertEquals("OK", tlv.getResultTxt());
        assertEquals("5F2A020978", tlv.getEmvData());

        final CompleteOnlineEMV.CompleteOnlineEMVRequest complete = new CompleteOnlineEMV.CompleteOnlineEMVRequest();
        complete.setOnlineAuthorizationResult("0");
        complete.setResponseCode("00");
        complete.setAuthorizationCode("123456");
        complete.setTagList("8A89");
        CompleteOnlineEMV.CompleteOnlineEMVResponse completed = offMainThread(() -> CompleteOnlineEMV.completeOnlineEMV(context, complete, setting));
        assertEquals("0", completed.getAuthorizationResult());
        // The answer holds entries for the two tags asked for, 8A and then 89, in the order of the
        // tag list.
        assertEquals("8A0230308906313233343536", completed.getEmvData());

        final VasPushData.VasPushDataRequest push = new VasPushData.VasPushDataRequest();
        push.setVasMode("1");
        assertEquals("000000", offMainThread(() -> VasPushData.vasPushData(context, push, setting)).getResultCode());

        final VasSetMerchantParameters.VasSetMerchantParametersRequest vas = new VasSetMerchantParameters.VasSetMerchantParametersRequest();
        VasSetMerchantParameters.ApplePayVAS applePay = new VasSetMerchantParameters.ApplePayVAS();
        applePay.setMerchantId("pass.example.merchant");
        vas.setVasProgram("1");
        vas.setVasMode("1");
        vas.setApplePayVas(applePay);
        // The Apple VAS merchant settings are nested in the request, and only the result code is
        // checked.
        assertEquals("000000", offMainThread(() -> VasSetMerchantParameters.vasSetMerchantParameters(context, vas, setting)).getResultCode());
    }

    @Test
    public void cardCommandsCarryTheTerminalConfiguration() throws Exception {
        final CommSetting setting = tcp(terminal.port());
        final InputAccount.InputAccountRequest input = new InputAccount.InputAccountRequest();
        input.setEdcType("CREDIT");
        input.setTransType("SALE");
        input.setAmount("1000");
        input.setTagList("9F025F2A9A9F41");
        // Each configured value comes back under its tag, in the tag list's order and padded to
        // its field width. For example, amount 1000 becomes 000000001000 under 9F02, currency 978
        // becomes 0978 under 5F2A, and sequence 42 becomes 00000042 under 9F41.
        configure(input.getTerminalConfiguration(), "978", "261218", "42");
        InputAccount.InputAccountResponse account = awaitFinish(
                cb -> InputAccount.inputAccountWithEMV(context, input, setting, cb, null));
        assertEquals("000000", account.getResultCode());
        assertEquals("4111111111111111", account.getPan());
        assertEquals("9F0206000000001000" + "5F2A020978" + "9A03261218" + "9F410400000042", account.getEmvData());

        final AuthorizeCard.AuthorizeRequest authorize = new AuthorizeCard.AuthorizeRequest();
        authorize.setAmount("2500");
        authorize.setTagList("9F025F2A");
        configure(authorize.getTerminalConfiguration(), "840", "261219", "43");
        AuthorizeCard.AuthorizeResponse authorized = awaitFinish(
                (BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> cb) -> AuthorizeCard.authorize(context, authorize, setting, cb, null));
        // Only 9F02 and 5F2A are in this tag list, so the other configured values do not appear.
        // Amount 2500 and currency 840 are padded as before.
        assertEquals("9F0206000000002500" + "5F2A020840", authorized.getEmvData());
        // getKSN is only checked for being non-empty.
        assertFalse(authorized.getKSN().isEmpty());

        // PIN 1234 in ISO format 0 under the account's digits 411111111111
        final GetPINBlock.GetPINBlockRequest pin = new GetPINBlock.GetPINBlockRequest();
        pin.setAccountNumber("4111111111111111");
        assertEquals("041225EEEEEEEEEE", awaitFinish(
                (BasePOSLinkCallback<GetPINBlock.GetPINBlockResponse> cb) -> GetPINBlock.getPinBlock(context, pin, setting, cb, null)).getPinBlock());

        final RemoveCard.RemoveCardRequest remove = new RemoveCard.RemoveCardRequest();
        remove.setMessage1("Please remove card");
        assertEquals("000000", awaitFinish(
                (BasePOSLinkCallback<RemoveCard.RemoveCardResponse> cb) -> RemoveCard.removeCard(context, remove, setting, cb, null)).getResultCode());
    }

    /**
     * Sets the three fields that the card commands return as EMV entries when their tags are asked
     * for.
     */
    private static void configure(TerminalConfiguration configuration, String currency, String date, String sequence) {
        configuration.setCurrencyCode(currency);
        configuration.setTransactionDate(date);
        configuration.setTransactionSequenceNumber(sequence);
    }

    /** The upload goes out as JSON slices of the PJ protocol under the file type; the terminal then holds the whole file. */
    @Test
    public void resourceFileIsUploadedInSlices() throws Exception {
        final CommSetting setting = tcp(terminal.port());
        byte[] content = new byte[5000];
        // Seed 1 makes the 5000 bytes the same on every run.
        new Random(1).nextBytes(content);
        File file = File.createTempFile("resource", ".png");
        // The file is deleted on JVM exit, so even a failed assertion leaves no temp file after
        // the run.
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        final UpdateResource.UpdateResourceRequest update = new UpdateResource.UpdateResourceRequest();
        update.setFile(file);
        // The same value "1" names the file in the CheckFile request below.
        update.setFileType("1");
        UpdateResource.UpdateResourceResponse updated = offMainThread(() -> UpdateResource.updateResource(context, update, setting));
        assertEquals("000000", updated.getResultCode());

        final CheckFile.CheckFileRequest check = new CheckFile.CheckFileRequest();
        check.setFileName("1");
        CheckFile.CheckFileResponse checked = offMainThread(() -> CheckFile.checkFile(context, check, setting));
        // The expected checksum is the MD5 of the original bytes as 32 upper-case hex digits.
        // BigInteger with signum 1 keeps the digest positive, and %032X restores any leading zeros
        // that BigInteger would otherwise drop.
        assertEquals(String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content))), checked.getChecksum());
    }

    @Test
    public void closedPortGivesTheConnectError() throws Exception {
        final CommSetting setting;
        // Binding port 0 picks a free port, and closing the socket at the end of the try leaves
        // nothing listening there, so the connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            setting = tcp(closed.getLocalPort());
        }
        Init.InitResponse init = offMainThread(() -> Init.init(context, setting));
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, init.getProcessTransResult().Code);
        assertEquals("CONNECT ERROR", init.getProcessTransResult().Msg);
        // With no answer from the terminal, the response's result code stays empty.
        assertEquals("", init.getResultCode());
    }

    /**
     * Starts a callback-style command with the callback that awaitFinish supplies, so each test
     * can pass the command as a lambda.
     */
    public interface Start<T extends BaseResponse> {
        void start(BasePOSLinkCallback<T> callback);
    }

    /** Runs the main looper, where the commands post their result, until the callback has it. */
    public static <T extends BaseResponse> T awaitFinish(Start<T> command) throws InterruptedException {
        final AtomicReference<T> finished = new AtomicReference<>();
        // finished::set serves as the callback, which requires BasePOSLinkCallback to take the
        // response in its single method. The first non-null response ends the loop.
        command.start(finished::set);
        // The loop runs at most 600 rounds of 50 ms, about 30 seconds. Each idle runs whatever the
        // command posted to the main looper, including the final result.
        for (int i = 0; i < 600 && finished.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A command that never finishes, or finishes with null, fails here instead of returning
        // null.
        assertNotNull(finished.get());
        return finished.get();
    }

    /** ProcessTrans refuses the main thread, which is the test's. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        // A new executor is made for each call, so a call that overruns does not hold up later
        // ones.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Waits up to 60 seconds, twice the timeout set by tcp. An overrun raises
            // TimeoutException, and an exception inside the call comes back wrapped in
            // ExecutionException.
            return executor.submit(call).get(60, TimeUnit.SECONDS);
        } finally {
            // shutdownNow runs even after a timeout and interrupts the worker thread.
            executor.shutdownNow();
        }
    }
}
