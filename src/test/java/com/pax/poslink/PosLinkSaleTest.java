/*
 * Runs a credit sale, a local total report and a batch close in turn through one PosLink against a
 * TerminalStandIn listening on TCP. It then checks that the report and the close both count the
 * sale. Each test starts a fresh terminal on a free port and points the link's CommSetting at it.
 * Before each later step the test clears the request field used before it and sets the next one.
 * All three calls to ProcessTrans go through the single worker thread, and tearDown stops that
 * worker before closing the terminal.
 */
package com.pax.poslink;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import stubs.paxterminal.TerminalStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * A credit sale over TCP against the terminal stand-in, then the local total report and the batch
 * close that count it.
 */
@RunWith(RobolectricTestRunner.class)
public class PosLinkSaleTest {
    private TerminalStandIn terminal;
    private PosLink link;
    /**
     * A single thread, so the three transactions run one after another on the same worker.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        // Logging is off during the test and turned back on in tearDown.
        LogSetting.setLogMode(false);
        // Port 0 lets the system pick a free port, which port() reports for the CommSetting below.
        terminal = TerminalStandIn.start(0, TerminalStandIn.Mode.TCP);
        CommSetting setting = new CommSetting();
        setting.setType(CommSetting.TCP);
        setting.setDestIP("127.0.0.1");
        setting.setDestPort(String.valueOf(terminal.port()));
        // A 30-second transport timeout, shorter than the 60 seconds process waits for a result.
        setting.setTimeOut("30000");
        link = new PosLink(RuntimeEnvironment.getApplication());
        link.SetCommSetting(setting);
    }

    @After
    public void tearDown() throws Exception {
        // shutdownNow interrupts a transaction that is still running before the terminal it talks
        // to is closed.
        worker.shutdownNow();
        terminal.close();
        LogSetting.setLogMode(true);
    }

    /** PosLink refuses to run on the main thread, so each transaction runs on a worker. */
    private ProcessTransResult process() throws Exception {
        // get throws TimeoutException if the transaction has not finished within 60 seconds.
        return worker.submit(new Callable<ProcessTransResult>() {
            @Override
            public ProcessTransResult call() {
                return link.ProcessTrans();
            }
        }).get(60, TimeUnit.SECONDS);
    }

    @Test
    public void creditSaleIsApprovedReportedAndClosed() throws Exception {
        PaymentRequest sale = new PaymentRequest();
        sale.TenderType = sale.ParseTenderType("CREDIT");
        sale.TransType = sale.ParseTransType("SALE");
        sale.Amount = "1234";
        sale.ECRRefNum = "7";
        link.PaymentRequest = sale;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, process().Code);
        PaymentResponse payment = link.PaymentResponse;
        assertEquals("000000", payment.ResultCode);
        assertEquals("1234", payment.ApprovedAmount);
        // A terminal started fresh for this test is expected to give this first reference number.
        assertEquals("0001", payment.RefNum);
        assertFalse(payment.AuthCode.isEmpty());
        assertEquals("VISA", payment.CardType);

        ReportRequest report = new ReportRequest();
        report.TransType = report.ParseTransType("LOCALTOTALREPORT");
        report.EDCType = report.ParseEDCType("CREDIT");
        // The earlier request is cleared so that only the report request is set for this call.
        link.PaymentRequest = null;
        link.ReportRequest = report;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, process().Code);
        assertEquals("CREDIT", link.ReportResponse.EDCType);
        // The single sale of 1234 approved above is the only credit counted.
        assertEquals("1", link.ReportResponse.CreditCount);
        assertEquals("1234", link.ReportResponse.CreditAmount);

        BatchRequest close = new BatchRequest();
        close.TransType = close.ParseTransType("BATCHCLOSE");
        close.EDCType = close.ParseEDCType("ALL");
        link.ReportRequest = null;
        link.BatchRequest = close;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, process().Code);
        assertEquals("000000", link.BatchResponse.ResultCode);
        assertEquals("1", link.BatchResponse.CreditCount);
        assertEquals("1234", link.BatchResponse.CreditAmount);
        // Only a credit sale was made, so no debits are counted.
        assertEquals("0", link.BatchResponse.DebitCount);
    }
}
