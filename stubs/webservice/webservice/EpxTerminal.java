// Stands in for an EPX payment terminal: answers the register's XML requests over HTTP on 127.0.0.1.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

public class EpxTerminal {
    private static final String CUSTOMER = "7000";
    private static final String MERCHANT = "700010";
    private static final String DBA = "1";
    private static final String TERMINAL = "1";
    private static final String MASKED_CARD = "XXXXXXXXXXXX1111";

    private final HttpServer mServer;
    private final AtomicInteger mTransactionNumber = new AtomicInteger();

    private EpxTerminal(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String body;
                try {
                    body = answer(readAll(exchange.getRequestBody()));
                } catch (Exception e) {
                    status = 400;
                    body = String.valueOf(e.getMessage());
                }
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/xml");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        mServer.start();
    }

    public static EpxTerminal start(int port) throws IOException {
        return new EpxTerminal(port);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private String answer(String requestXml) throws Exception {
        Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(requestXml.getBytes(StandardCharsets.UTF_8)));
        Element detail = request.getDocumentElement();
        if (!"DETAIL".equals(detail.getNodeName())) {
            throw new IllegalArgumentException("Expected DETAIL, got " + detail.getNodeName());
        }
        String type = text(detail, "TRAN_TYPE");
        Date now = new Date();
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("CUST_NBR", CUSTOMER);
        fields.put("DBA_NBR", DBA);
        fields.put("MERCH_NBR", MERCHANT);
        fields.put("TERMINAL_NBR", TERMINAL);
        fields.put("LOCAL_DATE", format("MMddyy", now, TimeZone.getDefault()));
        fields.put("LOCAL_TIME", format("HHmmss", now, TimeZone.getDefault()));
        fields.put("TRAN_TYPE", type);
        if ("CCR1".equals(type) || "CCR9".equals(type)) {
            String amountText = text(detail, "AMOUNT");
            if (amountText == null) {
                throw new IllegalArgumentException("AMOUNT missing");
            }
            String amount = new BigDecimal(amountText.trim()).setScale(2, RoundingMode.HALF_UP).toPlainString();
            int number = mTransactionNumber.incrementAndGet();
            fields.put("MSG_VERSION", "003");
            // Each CCR1 sale and CCR9 return is approved here with response 00, whatever the
            // amount, and carries the fixed masked card number and card type V. No card is read
            // and no request is declined, unlike a real payment terminal, which reads the
            // customer's card and can decline it.
            fields.put("AUTH_RESP", "00");
            fields.put("AUTH_RESP_TEXT", "CCR1".equals(type) ? "APPROVAL" : "RETURN ACCEPTED");
            fields.put("AUTH_AMOUNT_REQUESTED", amount);
            fields.put("AUTH_AMOUNT", amount);
            fields.put("CURRENCY_CODE", "840");
            fields.put("AUTH_MASKED_ACCOUNT_NBR", MASKED_CARD);
            fields.put("AUTH_CARD_TYPE", "V");
            fields.put("AUTH_TRAN_DATE_GMT", format("MM/dd/yyyy hh:mm:ss aa", now, TimeZone.getTimeZone("GMT")));
            fields.put("TRAN_NBR", String.valueOf(number));
            // The GUID and the six-digit authorization code are built from this process's own
            // counter, which starts at 1 on each start; a real terminal takes its authorization
            // code from the processor.
            fields.put("AUTH_GUID", String.format(Locale.US, "EPX%09d", number));
            fields.put("AUTH_CODE", String.format(Locale.US, "%06d", number));
            fields.put("BATCH_ID", format("yyMMdd", now, TimeZone.getDefault()));
        } else if (type != null && !"UNKNOWN".equals(type)) {
            fields.put("AUTH_RESP", "S0");
            fields.put("AUTH_RESP_TEXT", "NOT SUPPORTED");
        }
        StringBuilder xml = new StringBuilder("<RESPONSE>");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                xml.append('<').append(field.getKey()).append('>').append(escape(field.getValue()))
                        .append("</").append(field.getKey()).append('>');
            }
        }
        return xml.append("</RESPONSE>").toString();
    }

    private static String text(Element parent, String name) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
                return child.getTextContent();
            }
        }
        return null;
    }

    private static String format(String pattern, Date date, TimeZone zone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(zone);
        return format.format(date);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
