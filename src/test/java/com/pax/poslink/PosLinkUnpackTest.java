package com.pax.poslink;

import com.pax.poslink.internal.ChunkSource;
import com.pax.poslink.internal.ProtocolParser;
import com.pax.poslink.internal.ProtocolType;
import com.pax.poslink.proxy.ProxyFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PosLinkUnpackTest {
    private static final String FS = "\u001c";
    private static final String US = "\u001f";

    @BeforeClass
    public static void quietLog() {
        LogSetting.setLogMode(false);
    }

    @AfterClass
    public static void restoreLog() {
        LogSetting.setLogMode(true);
    }

    /** A processor that records the packed frames and hands back the terminal's reply bodies in turn. */
    private static class Terminal extends ProcessBase {
        private final String[] replies;
        private int next;
        final List<String> sent = new ArrayList<String>();

        Terminal(String... replies) {
            this.replies = replies;
        }

        @Override
        public ProcessTransResult process() {
            sent.addAll(getRequestList());
            setResponse(replies[next++]);
            transResult.Code = ProcessTransResult.ProcessTransResultCode.OK;
            transResult.Msg = "SUCC";
            return transResult;
        }
    }

    private static class Link extends AbstractPosLink {
        Link(final ProcessBase processor) {
            super(new ProcessFactoryDefault() {
                @Override
                public ProcessBase create(String type, CommSetting setting, ProtocolType protocolType) {
                    return processor;
                }
            }, new ProxyFactory());
            CommSetting setting = new CommSetting();
            setting.setType("TCP");
            setting.setTimeOut("5000");
            SetCommSetting(setting);
        }

        @Override
        protected void beforeProcessTrans() {
        }

        @Override
        protected void afterProcessTrans() {
        }
    }

    private static String reply(String... fields) {
        StringBuilder sb = new StringBuilder();
        for (String field : fields) {
            sb.append(sb.length() == 0 ? "" : FS).append(field);
        }
        return sb.toString();
    }

    private static void assertFramed(String frame, String body) {
        String message = body + "\u0003";
        assertEquals("\u0002" + message + POSLinkCommon.lrc(message), frame);
    }

    @Test
    public void creditSaleIsPackedAndItsReplyUnpacked() {
        Terminal terminal = new Terminal(reply("T01", "1.53", "000000", "OK",
                "APPROVAL" + US + "APPROVED" + US + "A1B2C3" + US + "HC01", "01", "1000", "",
                "7" + US + "1" + US + "20240101120000", "", "", "", "TABLE=5"));
        Link link = new Link(terminal);
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        request.Amount = "1000";
        PaymentRequest.CommercialCard.LineItemDetail line = new PaymentRequest.CommercialCard.LineItemDetail();
        line.ItemSequenceNumber = "1";
        line.ProductCode = "SHAMPOO-1";
        line.ItemQuantity = "2";
        request.CommercialCard.LineItemDetails.add(line);
        link.PaymentRequest = request;

        ProcessTransResult result = link.ProcessTrans();

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        String frame = terminal.sent.get(0);
        assertTrue(frame, frame.startsWith("\u0002T00" + FS + "1.53" + FS + "01" + FS + "1000"));
        assertFramed(frame, frame.substring(1, frame.length() - 2));
        // a commercial card's line item keeps its fields apart
        assertTrue(frame, frame.contains(US + "1\u001eSHAMPOO-1\u001e\u001e\u001e2\u001e"));
        PaymentResponse response = link.PaymentResponse;
        assertEquals("000000", response.ResultCode);
        assertEquals("APPROVAL", response.HostResponse);
        assertEquals("A1B2C3", response.AuthCode);
        assertEquals("HC01", response.HostCode);
        assertEquals("1000", response.ApprovedAmount);
        assertEquals("7", response.RefNum);
        assertEquals("20240101120000", response.Timestamp);
        assertEquals("5", response.Restaurant.TableNumber);
    }

    @Test
    public void batchCloseIsPackedAndItsTotalsUnpacked() {
        Terminal terminal = new Terminal(reply("B01", "1.53", "000000", "OK",
                "OK" + US + "CLOSED" + US + "" + US + "" + US + "44" + US + "12", "3=1=0=0=0=0=0", "3000=500=0=0=0=0=0",
                "20240101120000", "TID1", "MID1", "MM_ID=2" + US + "FAILEDCOUNT=0"));
        Link link = new Link(terminal);
        BatchRequest request = new BatchRequest();
        request.TransType = request.ParseTransType("BATCHCLOSE");
        request.EDCType = request.ParseEDCType("ALL");
        request.Timestamp = "20240101120000";
        link.BatchRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        assertFramed(terminal.sent.get(0), "B00" + FS + "1.53" + FS + "20240101120000" + FS + "00" + FS);
        BatchResponse response = link.BatchResponse;
        assertEquals("3", response.CreditCount);
        assertEquals("3000", response.CreditAmount);
        assertEquals("1", response.DebitCount);
        assertEquals("500", response.DebitAmount);
        assertEquals("TID1", response.TID);
        assertEquals("12", response.BatchNum);
        assertEquals("2", response.MultiMerchant.Id);
        assertEquals("0", response.BatchFailedCount);
    }

    @Test
    public void localTotalReportIsUnpacked() {
        Terminal terminal = new Terminal(reply("R01", "1.53", "000000", "OK", "01", "2=1000=0=0=1=200=0=0=0=0"));
        Link link = new Link(terminal);
        ReportRequest request = new ReportRequest();
        request.TransType = request.ParseTransType("LOCALTOTALREPORT");
        request.EDCType = request.ParseEDCType("CREDIT");
        link.ReportRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        assertTrue(terminal.sent.get(0).startsWith("\u0002R00" + FS + "1.53" + FS + "01" + FS));
        assertEquals("000000", link.ReportResponse.ResultCode);
        assertEquals("CREDIT", link.ReportResponse.EDCType);
        assertEquals("3", link.ReportResponse.CreditCount);
        assertEquals("800", link.ReportResponse.CreditAmount);
    }

    @Test
    public void initReplyFillsDeviceInfoAndExtData() {
        Terminal terminal = new Terminal(reply("A01", "1.53", "000000", "OK", "SN123", "A920", "7.1", "AA:BB", "8", "32",
                "CC:DD", "APPNAME=BroadPOS" + US + "CVM=2"));
        Link link = new Link(terminal);
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("INIT");
        link.ManageRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        assertFramed(terminal.sent.get(0), "A00" + FS + "1.53");
        ManageResponse response = link.ManageResponse;
        assertEquals("SN123", response.SN);
        assertEquals("CC:DD", response.WifiMac);
        assertEquals("BroadPOS", response.DeviceInfo.AppName);
        assertEquals("2", POSLinkCommon.readFromExt(response.ExtData, "CVM"));
    }

    @Test
    public void runFormReplyIsUnpacked() {
        Terminal terminal = new Terminal(reply("D07", "1.53", "000000", "OK", "BUTTON2"));
        Link link = new Link(terminal);
        CustomFormRequest request = new CustomFormRequest();
        request.TransType = "RUN FORM";
        request.FormName = "survey";
        request.TimeOut = "300";
        link.CustomFormRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        assertFramed(terminal.sent.get(0), "D06" + FS + "1.53" + FS + "survey" + FS + "300" + FS);
        assertEquals("BUTTON2", link.CustomFormResponse.RunFormResult);
    }

    @Test
    public void signatureIsSavedAndDrawnAsBitmap() throws Exception {
        File folder = File.createTempFile("sig", "");
        folder.delete();
        folder.deleteOnExit();
        Link link = new Link(new Terminal(reply("A09", "1.53", "000000", "OK", "24", "24", "0,0^30,10^0,65535^5,5^~")));
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("GETSIGNATURE");
        request.SigSavePath = folder.getPath();
        link.ManageRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        File signature = new File(link.ManageResponse.SigFileName);
        File picture = new File(folder, "sig.bmp");
        signature.deleteOnExit();
        picture.deleteOnExit();
        assertEquals(folder, signature.getParentFile());
        assertEquals(0, request.ConvertSigToPic(signature.getPath(), picture.getPath(), "bmp"));
        byte[] bmp = Files.readAllBytes(picture.toPath());
        assertEquals('B', bmp[0]);
        assertEquals(31 + 20, bmp[18]);
        assertEquals(11 + 20, bmp[22]);
        assertEquals(-2, request.ConvertSigToPic(signature.getPath(), picture.getPath(), "tiff"));
    }

    @Test
    public void malformedRepliesFailTheUnpack() {
        Link link = new Link(new Terminal(reply("TXX", "1.53", "000000", "OK")));
        PaymentRequest request = new PaymentRequest();
        request.TenderType = request.ParseTenderType("CREDIT");
        request.TransType = request.ParseTransType("SALE");
        link.PaymentRequest = request;
        ProcessTransResult result = link.ProcessTrans();
        assertEquals(ProcessTransResult.ProcessTransResultCode.ERROR, result.Code);
        assertEquals("POSLINK UNPACK ERROR", result.Msg);
        assertNull(link.PaymentResponse);

        link = new Link(new Terminal(reply("A99", "1.53", "000000", "OK")));
        ManageRequest manage = new ManageRequest();
        manage.TransType = manage.ParseTransType("INIT");
        link.ManageRequest = manage;
        assertEquals("POSLINK UNPACK ERROR", link.ProcessTrans().Msg);
        assertNull(link.ManageResponse);
    }

    @Test
    public void multipleCommandsAreSentAndAnsweredTogether() {
        String sale = reply("0", "T01", "1.53", "000000", "OK", "" + US + "" + US + "AUTH1", "01", "500") + "\u0003";
        String close = reply("0", "B01", "1.53", "000000", "OK", "", "2=0=0=0=0=0=0", "1500=0=0=0=0=0=0") + "\u0003";
        Terminal terminal = new Terminal(reply("M01", "1.53", "000000", "OK",
                Base64.getEncoder().encodeToString(sale.getBytes()), Base64.getEncoder().encodeToString(close.getBytes())));
        Link link = new Link(terminal);
        PaymentRequest payment = new PaymentRequest();
        payment.TenderType = payment.ParseTenderType("CREDIT");
        payment.TransType = payment.ParseTransType("SALE");
        payment.Amount = "500";
        BatchRequest batch = new BatchRequest();
        batch.TransType = batch.ParseTransType("BATCHCLOSE");
        MultipleCommandsRequest request = new MultipleCommandsRequest();
        request.requests.add(payment);
        request.requests.add(batch);
        link.MultipleCommandsRequest = request;

        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, link.ProcessTrans().Code);

        String frame = terminal.sent.get(0);
        assertFramed(frame, frame.substring(1, frame.length() - 2));
        String[] blocks = frame.substring(1, frame.length() - 2).split(FS);
        assertEquals("M00", blocks[1]);
        assertTrue(new String(Base64.getDecoder().decode(blocks[3])).startsWith("\u0002T00" + FS + "1.53" + FS + "01" + FS + "500"));
        assertTrue(new String(Base64.getDecoder().decode(blocks[4])).startsWith("\u0002B00" + FS + "1.53"));
        List<?> responses = link.MultipleCommandsResponse.responses;
        assertEquals("AUTH1", ((PaymentResponse) responses.get(0)).AuthCode);
        assertEquals("1500", ((BatchResponse) responses.get(1)).CreditAmount);
    }

    @Test
    public void resourceUploadAsksForTheProtocolAndReadsTheJsonReply() throws Exception {
        File file = File.createTempFile("resource", ".png");
        file.deleteOnExit();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[5000]);
        out.close();
        Terminal terminal = new Terminal(reply("I01", "1.53", "000000", "OK", "PJ015", "4000"),
                "{\"Version\":\"1.53\",\"Messages\":[{\"Command\":\"UploadResourceFile\","
                        + "\"Result\":{\"ResultCode\":\"000000\",\"ResultTxt\":\"UPLOADED\"}}]}");
        Link link = new Link(terminal);
        ManageRequest request = new ManageRequest();
        request.TransType = request.ParseTransType("UPDATERESOURCE");
        request.FilePath = file.getPath();
        request.FileType = "1";
        link.ManageRequest = request;

        ProcessTransResult result = link.ProcessTrans();

        assertFramed(terminal.sent.get(0), "I00" + FS + "1.53");
        assertEquals("A18," + file.getPath() + ",1", terminal.sent.get(1));
        assertEquals(3, terminal.sent.size());
        assertEquals(ProcessTransResult.ProcessTransResultCode.OK, result.Code);
        assertEquals("UPLOADED", result.Msg);
        assertEquals("000000", link.ManageResponse.ResultCode);

        ChunkSource refused = ProtocolParser.parse(reply("I01", "1.53", "100001", "NOT SUPPORTED", "PJ015", "4000"));
        assertEquals(ProtocolType.PROTOCOL_TYPE_OLD, refused.protocolType);
    }
}
