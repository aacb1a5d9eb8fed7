package com.pax.poslink.fullIntegration;

import android.content.Context;
import android.os.Looper;

import com.pax.poslink.CommSetting;
import com.pax.poslink.LogSetting;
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
import java.lang.reflect.Field;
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
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(port));
        setting.setTimeOut("30000");
        return setting;
    }

    @Test
    public void blockingCommandsReturnTerminalAnswers() throws Exception {
        final CommSetting setting = tcp(terminal.port());
        Init.InitResponse init = offMainThread(() -> Init.init(context, setting));
        assertEquals("000000", resultCode(init));
        assertFalse(init.getSn().isEmpty());

        final CheckFile.CheckFileRequest check = new CheckFile.CheckFileRequest();
        check.setFileName("logo.png");
        assertEquals("000000", resultCode(offMainThread(() -> CheckFile.checkFile(context, check, setting))));

        final CompleteOnlineEMV.CompleteOnlineEMVRequest complete = new CompleteOnlineEMV.CompleteOnlineEMVRequest();
        complete.setOnlineAuthorizationResult("0");
        complete.setResponseCode("00");
        complete.setAuthorizationCode("123456");
        assertEquals("000000", resultCode(offMainThread(() -> CompleteOnlineEMV.completeOnlineEMV(context, complete, setting))));

        File file = File.createTempFile("resource", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        }
        final UpdateResource.UpdateResourceRequest update = new UpdateResource.UpdateResourceRequest();
        update.setFile(file);
        update.setFileType("0");
        assertEquals("000000", resultCode(offMainThread(() -> UpdateResource.updateResource(context, update, setting))));

        final VasPushData.VasPushDataRequest push = new VasPushData.VasPushDataRequest();
        push.setVasMode("1");
        assertEquals("000000", resultCode(offMainThread(() -> VasPushData.vasPushData(context, push, setting))));

        final VasSetMerchantParameters.VasSetMerchantParametersRequest vas = new VasSetMerchantParameters.VasSetMerchantParametersRequest();
        VasSetMerchantParameters.ApplePayVAS applePay = new VasSetMerchantParameters.ApplePayVAS();
        applePay.setMerchantId("pass.example.merchant");
        vas.setVasProgram("1");
        vas.setVasMode("1");
        vas.setApplePayVas(applePay);
        assertEquals("000000", resultCode(offMainThread(() -> VasSetMerchantParameters.vasSetMerchantParameters(context, vas, setting))));
    }

    @Test
    public void callbackCommandsFinishOnCallersLooper() throws Exception {
        final CommSetting setting = tcp(terminal.port());
        final InputAccount.InputAccountRequest input = new InputAccount.InputAccountRequest();
        input.setEdcType("CREDIT");
        input.setTransType("SALE");
        input.setAmount("1000");
        InputAccount.InputAccountResponse account = awaitFinish(
                cb -> InputAccount.inputAccountWithEMV(context, input, setting, cb, null));
        assertEquals("000000", resultCode(account));

        final AuthorizeCard.AuthorizeRequest authorize = new AuthorizeCard.AuthorizeRequest();
        authorize.setAmount("1000");
        assertEquals("000000", resultCode(awaitFinish(
                (BasePOSLinkCallback<AuthorizeCard.AuthorizeResponse> cb) -> AuthorizeCard.authorize(context, authorize, setting, cb, null))));

        final GetPINBlock.GetPINBlockRequest pin = new GetPINBlock.GetPINBlockRequest();
        pin.setAccountNumber("4111111111111111");
        assertEquals("000000", resultCode(awaitFinish(
                (BasePOSLinkCallback<GetPINBlock.GetPINBlockResponse> cb) -> GetPINBlock.getPinBlock(context, pin, setting, cb, null))));

        final RemoveCard.RemoveCardRequest remove = new RemoveCard.RemoveCardRequest();
        remove.setMessage1("Please remove card");
        assertEquals("000000", resultCode(awaitFinish(
                (BasePOSLinkCallback<RemoveCard.RemoveCardResponse> cb) -> RemoveCard.removeCard(context, remove, setting, cb, null))));
    }

    public interface Start<T extends BaseResponse> {
        void start(BasePOSLinkCallback<T> callback);
    }

    /** Runs the main looper, where the commands post their result, until the callback has it. */
    public static <T extends BaseResponse> T awaitFinish(Start<T> command) throws InterruptedException {
        final AtomicReference<T> finished = new AtomicReference<>();
        command.start(finished::set);
        for (int i = 0; i < 600 && finished.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertNotNull(finished.get());
        return finished.get();
    }

    /** ProcessTrans refuses the main thread, which is the test's. */
    public static <T> T offMainThread(Callable<T> call) throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            return executor.submit(call).get(60, TimeUnit.SECONDS);
        } finally {
            executor.shutdownNow();
        }
    }

    public static String resultCode(BaseResponse<?> response) throws Exception {
        Field field = BaseResponse.class.getDeclaredField("resultCode");
        field.setAccessible(true);
        return (String) field.get(response);
    }
}
