// Stands in for a PAX payment terminal: serves the POSLink wire format on 127.0.0.1 over TCP, SSL, HTTP and HTTPS.
package stubs.paxterminal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A request frame is STX, the fields separated by FS (sub-fields by US), ETX and the LRC, the XOR of
 * every byte after STX up to and including ETX. The terminal answers each frame with ACK (NAK on a bad
 * LRC), then sends its reply as frames of the form STX, more-flag ("1" more follow, "0" last), FS,
 * part of the reply, ETX, LRC, each acknowledged by the POS; after three NAKs it gives up with EOT.
 * Requests in that flagged form (multiple commands) are gathered until the "0" frame. Over HTTP the
 * frame comes base64-encoded after '?' in the URL (GET, or the bare URL) or as a POST body, and the
 * reply frame is the body of a 200 answer. Replies list their fields in the order the unpackers read.
 * The stand-in answers the protocol query with PJ, so resource uploads come as PJ frames of JSON (over
 * HTTP as the JSON body of a POST); check file answers the MD5 of a resource it holds. It holds one chip
 * card, whose reads give its tags with the amounts and terminal configuration of the request.
 */
public final class TerminalStandIn implements Closeable {
    public enum Mode { TCP, SSL, HTTP, HTTPS }

    private static final char STX = 2, ETX = 3, EOT = 4, ACK = 6, NAK = 0x15, FS = 0x1c, US = 0x1f;
    private static final String VERSION = "1.53";
    private static final String OK = "000000";
    private static final String DECLINED = "000100";
    private static final String NOT_FOUND = "100001";
    private static final int PACKET = 3000;
    private static final String TEST_CARD = "4111111111111111";
    private static final String HOLDER = "STAND-IN/CARD";
    /** Expiry (MMYY, and YYMMDD as in tag 5F24), service code of a chip card, and the PIN its holder keys in. */
    private static final String EXPIRY = "1230", EXPIRY_TAG = "301231", SERVICE_CODE = "201", PIN = "1234";
    /** Authorization results: approved, declined, and the card asking to go online. */
    private static final String APPROVED = "0", REFUSED = "1", ONLINE = "2";
    private static final String SERIAL = "0820000001";
    private static final String TID = "00000001";
    private static final String MID = "000000000001";
    /** Payment commands by tender, and the EDC code each one's transactions are reported under. */
    private static final String[][] TENDERS = {{"T00", "01"}, {"T02", "02"}, {"T04", "03"}, {"T06", "04"},
            {"T08", "05"}, {"T10", "06"}, {"T12", "07"}};
    /** EDC codes in the order of report and batch totals, each with its transaction types in item order. */
    private static final String[] EDC = {"01", "02", "03", "04", "05", "06", "07"};
    private static final String[][] TOTAL_TYPES = {
            {"01", "05", "02", "03", "04", "16"},
            {"01", "02"},
            {"01", "02", "07", "16"},
            {"01", "03", "04", "08", "09", "10", "02", "05", "11", "12", "06"},
            {"01", "09", "10", "02", "05", "08", "12", "16"},
            {"01", "02", "16"},
            {"01", "06", "16"}};

    private static final class Txn {
        final int number;
        final long amount;
        final String edc, type, card, account, ref, auth, ecrRef, time;
        boolean voided;
        Txn original;

        Txn(int number, long amount, String edc, String type, String account, String ecrRef) {
            this.number = number;
            this.amount = amount;
            this.edc = edc;
            this.type = type;
            this.account = account;
            this.card = account.startsWith("4") ? "01" : account.matches("[25].*") ? "02" : account.matches("3[47].*") ? "03"
                    : account.startsWith("6") ? "04" : "99";
            this.ref = String.format(Locale.ROOT, "%04d", number);
            this.auth = String.format(Locale.ROOT, "A%05d", number);
            this.ecrRef = ecrRef;
            this.time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date());
        }
    }

    private final ServerSocket server;
    private final Mode mode;
    private final Thread acceptor;
    private final List<Txn> transactions = new ArrayList<Txn>();
    private final Map<String, String> variables = new HashMap<String, String>();
    private final Map<String, String> formVariables = new LinkedHashMap<String, String>();
    private final Set<String> forms = new LinkedHashSet<String>();
    /** EMV data by tag (hex values): what the last card read gave, what the POS set or completed. */
    private final Map<String, String> emv = new LinkedHashMap<String, String>();
    /** Uploaded resource files by name, and the one still coming in. */
    private final Map<String, byte[]> resources = new HashMap<String, byte[]>();
    private final ByteArrayOutputStream upload = new ByteArrayOutputStream();
    private int pinEntries;
    private final StringBuilder pending = new StringBuilder();
    private int counter;
    private int batchNumber = 1;

    private TerminalStandIn(ServerSocket server, Mode mode) {
        this.server = server;
        this.mode = mode;
        acceptor = new Thread(this::accept, "pax-terminal-" + server.getLocalPort());
        acceptor.setDaemon(true);
    }

    public static TerminalStandIn start(int port, Mode mode) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket socket = mode == Mode.SSL || mode == Mode.HTTPS
                ? selfSigned().getServerSocketFactory().createServerSocket(port, 50, local)
                : new ServerSocket(port, 50, local);
        TerminalStandIn terminal = new TerminalStandIn(socket, mode);
        terminal.acceptor.start();
        return terminal;
    }

    public int port() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    /** Usage: TerminalStandIn [port] [TCP|SSL|HTTP|HTTPS]; the defaults come from pax.terminal.port and pax.terminal.mode. */
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : System.getProperty("pax.terminal.port", "10009"));
        String name = args.length > 1 ? args[1] : System.getProperty("pax.terminal.mode", "TCP");
        TerminalStandIn terminal = start(port, Mode.valueOf(name.toUpperCase(Locale.ROOT)));
        System.out.println("PAX terminal stand-in listening on 127.0.0.1:" + terminal.port() + " (" + terminal.mode + ")");
        terminal.acceptor.join();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "pax-terminal-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket connection) {
        try (Socket socket = connection) {
            socket.setSoTimeout(30000);
            if (mode == Mode.HTTP || mode == Mode.HTTPS) {
                serveHttp(socket.getInputStream(), socket.getOutputStream());
            } else {
                serveFrames(socket.getInputStream(), socket.getOutputStream());
            }
        } catch (IOException e) {
            // the POS hung up
        }
    }

    private void serveFrames(InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        int first;
        while ((first = in.read()) != -1) {
            if (first == 'P') {
                servePj(in, out);
                continue;
            }
            if ((frame = readFrame(in, first)) == null) { return; }
            out.write(lrcMatches(frame) ? ACK : NAK);
            out.flush();
            String request = lrcMatches(frame) ? gather(content(frame)) : null;
            if (request == null) { continue; }
            String reply = answer(request);
            for (int start = 0; start < reply.length() || start == 0; start += PACKET) {
                boolean last = start + PACKET >= reply.length();
                byte[] packet = frame((last ? "0" : "1") + FS + reply.substring(start, last ? reply.length() : start + PACKET));
                if (!deliver(in, out, packet)) { return; }
            }
        }
    }

    /**
     * A PJ frame (after its 'P'): "PJ", the header length "015", the body length (six digits), the frame
     * number (three), the more-flag ("1" more follow, "0" last), then the body, here a resource upload in JSON:
     * {"Version","Commands":[{"CommandName":"UploadResourceFile","CommandData":{"Name","Offset","Id","DataBlock"}}]}
     * with the Base64 slice in DataBlock. Each frame is acknowledged by a PJ frame whose body is ACK; the
     * POS's own acknowledgements come the same way and are passed over.
     */
    private void servePj(InputStream in, OutputStream out) throws IOException {
        byte[] head = new byte[14];
        for (int n = 0, r; n < head.length; n += r) {
            if ((r = in.read(head, n, head.length - n)) < 0) { return; }
        }
        String header = "P" + new String(head, StandardCharsets.ISO_8859_1);
        byte[] body = new byte[Integer.parseInt(header.substring(5, 11))];
        for (int n = 0, r; n < body.length; n += r) {
            if ((r = in.read(body, n, body.length - n)) < 0) { return; }
        }
        String json = new String(body, StandardCharsets.ISO_8859_1);
        if (json.equals(String.valueOf(ACK))) { return; }
        out.write(("PJ015000001" + header.substring(11, 14) + "0" + ACK).getBytes(StandardCharsets.ISO_8859_1));
        String reply = uploadReply(json);
        out.write(("PJ015" + digits(String.valueOf(reply.length()), 6) + header.substring(11, 14) + "0" + reply)
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private String uploadReply(String json) {
        return "{\"Version\":\"" + VERSION + "\",\"Messages\":[{\"Command\":\"" + jsonText(json, "CommandName")
                + "\",\"Result\":" + takeUpload(json) + "}]}";
    }

    /**
     * Puts the slice at its offset of the named resource; the slice whose Id is "0" (the POS's more-flag)
     * completes the file. Returns the JSON result.
     */
    private synchronized String takeUpload(String json) {
        String result = "{\"ResultCode\":\"%s\",\"ResultTxt\":\"%s\"}";
        byte[] slice = decode(jsonText(json, "DataBlock"));
        String offset = jsonText(json, "Offset");
        if (!"UploadResourceFile".equals(jsonText(json, "CommandName")) || slice == null || !offset.matches("\\d+")) {
            return String.format(result, NOT_FOUND, "UPLOAD ERROR");
        }
        if ("0".equals(offset)) {
            upload.reset();
        } else if (Integer.parseInt(offset) != upload.size()) {
            return String.format(result, DECLINED, "OFFSET ERROR");
        }
        upload.write(slice, 0, slice.length);
        if ("0".equals(jsonText(json, "Id"))) {
            resources.put(jsonText(json, "Name"), upload.toByteArray());
            upload.reset();
        }
        return String.format(result, OK, "OK");
    }

    private static String jsonText(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return value.find() ? value.group(1) : "";
    }

    /** Sends one reply frame and waits for the POS's ACK, resending on NAK; false when the exchange is over. */
    private static boolean deliver(InputStream in, OutputStream out, byte[] packet) throws IOException {
        for (int tries = 0; tries < 3; tries++) {
            out.write(packet);
            out.flush();
            int b = in.read();
            while (b != -1 && b != ACK && b != NAK) { b = in.read(); }
            if (b != NAK) { return b == ACK; }
        }
        out.write(EOT);
        out.flush();
        return false;
    }

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        byte[] frame = readHttpFrame(in);
        String head = "HTTP/1.1 400 Bad Request\r\n";
        byte[] body = new byte[0];
        if (frame != null && frame.length > 0 && frame[0] == '{') {
            body = uploadReply(new String(frame, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
            head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n";
        } else if (frame != null && lrcMatches(frame)) {
            String request = gather(content(frame));
            // a part of a multi-packet request is taken in with a plain OK under the command it belongs to
            String first = pending.toString().split(String.valueOf(FS), -1)[0];
            body = frame("0" + FS + (request != null ? answer(request) : join(FS, next(first), VERSION, OK, "OK")));
            head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n";
        }
        out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Reads "GET /?base64 HTTP/1.1", a POST with the base64 (or the bare frame, or a PJ upload's JSON) as body, or the bare
     * "http://host:port?base64" a POS may write without request line or headers.
     */
    private static byte[] readHttpFrame(InputStream in) throws IOException {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            String text = new String(seen.toByteArray(), StandardCharsets.ISO_8859_1);
            int headEnd = text.indexOf("\r\n\r\n");
            if (text.startsWith("GET ") && headEnd > 0) {
                String target = text.substring(4, text.indexOf(' ', 4) > 0 ? text.indexOf(' ', 4) : headEnd);
                return decode(URLDecoder.decode(target.substring(target.indexOf('?') + 1).replace("+", "%2B"), "UTF-8"));
            }
            if (text.startsWith("POST ") && headEnd > 0) {
                Matcher header = Pattern.compile("(?im)^content-length:\\s*(\\d+)").matcher(text.substring(0, headEnd));
                int length = header.find() ? Integer.parseInt(header.group(1)) : 0;
                if (text.length() >= headEnd + 4 + length) {
                    String payload = text.substring(headEnd + 4, headEnd + 4 + length);
                    return payload.startsWith(String.valueOf(STX)) || payload.startsWith("{")
                            ? payload.getBytes(StandardCharsets.ISO_8859_1) : decode(payload);
                }
            }
            if (text.startsWith("http") && text.indexOf('?') > 0) {
                byte[] frame = decode(text.substring(text.indexOf('?') + 1));
                if (frame != null && frameLength(frame) == frame.length) { return frame; }
            }
            int read = in.read(buffer);
            if (read < 0) { return null; }
            seen.write(buffer, 0, read);
        }
    }

    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Skips anything before STX (stray ACKs, a cancel byte) and reads up to ETX and the LRC; null at the end. */
    private static byte[] readFrame(InputStream in, int first) throws IOException {
        int b = first;
        while (b != -1 && b != STX) { b = in.read(); }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        while (b != -1 && (b = in.read()) != -1) {
            frame.write(b);
            if (b == ETX) {
                b = in.read();
                frame.write(b);
                return b == -1 ? null : frame.toByteArray();
            }
        }
        return null;
    }

    /** The length of the complete frame at the start of the bytes, or -1 while it is incomplete. */
    private static int frameLength(byte[] bytes) {
        for (int i = 1; bytes.length > 0 && bytes[0] == STX && i < bytes.length - 1; i++) {
            if (bytes[i] == ETX) { return i + 2; }
        }
        return -1;
    }

    private static boolean lrcMatches(byte[] frame) {
        int end = frameLength(frame);
        return end > 0 && lrc(frame, 1, end - 1) == frame[end - 1];
    }

    private static byte lrc(byte[] bytes, int from, int to) {
        byte lrc = 0;
        for (int i = from; i < to; i++) {
            lrc ^= bytes[i];
        }
        return lrc;
    }

    private static String content(byte[] frame) {
        return new String(frame, 1, frameLength(frame) - 3, StandardCharsets.ISO_8859_1);
    }

    private static byte[] frame(String content) {
        byte[] body = (STX + content + ETX).getBytes(StandardCharsets.ISO_8859_1);
        byte[] frame = Arrays.copyOf(body, body.length + 1);
        frame[body.length] = lrc(body, 1, body.length);
        return frame;
    }

    /** Returns the request to answer, or null while a flagged multi-packet request still has parts to come. */
    private synchronized String gather(String content) {
        if (content.length() < 2 || content.charAt(1) != FS || (content.charAt(0) != '0' && content.charAt(0) != '1')) {
            return content;
        }
        pending.append(content.substring(2));
        if (content.charAt(0) == '1') { return null; }
        String request = pending.toString();
        pending.setLength(0);
        return request;
    }

    private synchronized String answer(String request) {
        String[] f = request.split(String.valueOf(FS), -1);
        char kind = f[0].isEmpty() ? ' ' : f[0].charAt(0);
        return kind == 'T' ? payment(f) : kind == 'A' ? manage(f) : kind == 'R' ? report(f) : kind == 'B' ? batch(f)
                : kind == 'D' ? customForm(f) : kind == 'M' ? multipleCommands(f)
                : kind == 'I' ? reply(f, OK, "OK", "PJ015", String.valueOf(PACKET)) : reply(f, NOT_FOUND, "UNSUPPORTED COMMAND");
    }

    private String payment(String[] f) {
        String command = f[0];
        String type = get(f, 2);
        String[] amounts = get(f, 3).split(String.valueOf(US), -1);
        boolean noCard = "T10".equals(command) || "T14".equals(command);
        String[] card = noCard ? new String[0] : get(f, 4).split(String.valueOf(US), -1);
        String[] refs = get(f, noCard ? 4 : 5).split(String.valueOf(US), -1);
        String account = get(card, 0).isEmpty() ? TEST_CARD : get(card, 0);
        if ("T14".equals(command)) { return reply(f, OK, "OK", "CREDIT", mask(account)); }
        String edc = "";
        for (String[] tender : TENDERS) {
            edc = tender[0].equals(command) ? tender[1] : edc;
        }
        String amount = get(amounts, 0);
        Txn original = null;
        if (isVoid(type) || "02".equals(type) && !get(refs, 3).isEmpty()) {
            original = find(get(refs, 3));
            if (original == null || original.voided) { return reply(f, DECLINED, "ORIGINAL NOT FOUND"); }
            amount = amount.isEmpty() ? String.valueOf(original.amount) : amount;
        } else if ("23".equals(type) && amount.isEmpty()) {
            amount = "0";
        }
        if (edc.isEmpty() || !amount.matches("\\d{1,9}")) {
            return reply(f, DECLINED, edc.isEmpty() ? "TENDER NOT SUPPORTED" : "AMOUNT INVALID");
        }
        Txn t = new Txn(++counter, Long.parseLong(amount), edc, type, account, get(refs, 0));
        if (original != null) { original.voided = isVoid(type); }
        t.original = original;
        if (!"23".equals(type)) { transactions.add(t); }
        // approved, due, tip, cash back, merchant fee, tax, two balances, service fee
        String money = join(US, amount, "0", get(amounts, 1), get(amounts, 2), get(amounts, 3), get(amounts, 4), "", "", get(amounts, 6));
        List<String> out = new ArrayList<String>(Arrays.asList(next(command), VERSION, OK, "APPROVED", host(t), type, money));
        if ("T10".equals(command)) {
            out.add(trace(t));
        } else {
            out.addAll(Arrays.asList("T12".equals(command) ? "" : accountInfo(t), trace(t)));
        }
        return join(FS, out.toArray(new String[0]));
    }

    private static boolean isVoid(String type) {
        return type.compareTo("16") >= 0 && type.compareTo("22") <= 0;
    }

    private String manage(String[] f) {
        String command = f[0];
        if ("A00".equals(command)) {
            return reply(f, OK, "OK", SERIAL, "STAND-IN", VERSION, "00:00:00:00:00:01", "16", "32", "00:00:00:00:00:02",
                    join(US, "APPNAME=TerminalStandIn", "APPVERSION=" + VERSION));
        } else if ("A02".equals(command)) {
            String[] values = new String[5];
            for (int i = 0; i < 5; i++) {
                values[i] = variables.getOrDefault(get(f, 3 + i), "");
            }
            return reply(f, OK, "OK", values);
        } else if ("A04".equals(command)) {
            for (int i = 3; i < 13; i += 2) {
                if (!get(f, i).isEmpty()) { variables.put(get(f, i), get(f, i + 1)); }
            }
        } else if ("A06".equals(command)) {
            return reply(f, OK, "OK", get(f, 3).isEmpty() ? "" : "1");
        } else if ("A28".equals(command)) {
            return reply(f, OK, "OK", pinBlock(get(f, 2).isEmpty() ? TEST_CARD : get(f, 2)), ksn());
        } else if ("A38".equals(command)) {
            byte[] file = resources.get(get(f, 2));
            return file == null ? reply(f, NOT_FOUND, "FILE NOT FOUND") : reply(f, OK, "OK", md5(file));
        } else if ("A40".equals(command)) {
            String[] amounts = get(f, 2).split(String.valueOf(US), -1);
            readCard(get(amounts, 0), get(amounts, 2), get(f, 10).split(String.valueOf(US), -1));
            return reply(f, OK, "OK", ONLINE, "0", "0", pinBlock(TEST_CARD), ksn(), emvData(get(f, 11)));
        } else if ("A42".equals(command)) {
            emv.put("8A", ascii(get(f, 3)));
            if (!get(f, 4).isEmpty()) { emv.put("89", ascii(get(f, 4))); }
            if (!get(f, 5).isEmpty()) { emv.put("91", get(f, 5)); }
            return reply(f, OK, "OK", "00".equals(get(f, 3)) ? APPROVED : REFUSED, emvData(get(f, 8)));
        } else if ("A46".equals(command)) {
            String data = emvData(get(f, 3));
            return reply(f, OK, "OK", String.join("", parseTlv(data).keySet()), data);
        } else if ("A48".equals(command)) {
            Map<String, String> set = parseTlv(get(f, 3));
            emv.putAll(set);
            return reply(f, OK, "OK", String.join("", set.keySet()));
        } else if ("A50".equals(command)) {
            String[] amounts = get(f, 4).split(String.valueOf(US), -1);
            readCard(get(amounts, 0), get(amounts, 2), get(f, 20).split(String.valueOf(US), -1));
            // the card is inserted (entry mode 4) unless the POS turned the chip reader off; then it is swiped (1)
            boolean chip = !"0".equals(get(f, 8));
            String data = EXPIRY.substring(2) + EXPIRY.substring(0, 2) + SERVICE_CODE;
            return reply(f, OK, "OK", chip ? "4" : "1", "B" + TEST_CARD + "^" + HOLDER + "^" + data, TEST_CARD + "=" + data, "",
                    TEST_CARD, TEST_CARD.substring(0, 6) + "******" + mask(TEST_CARD), EXPIRY, HOLDER, SERVICE_CODE, "", "", ksn(), "", "",
                    chip ? ONLINE : "", "0", "0", chip ? emvData(get(f, 21)) : "", "", "", "", "", "");
        }
        // remove card (A44) and the rest have no fields to answer with
        return reply(f, OK, "OK");
    }

    /** A chip read of the held card: its tags, the amounts asked and the POS's terminal configuration, the stand-in's own where one is empty. */
    private void readCard(String amount, String other, String[] config) {
        Date now = new Date();
        String[] own = {"", new SimpleDateFormat("yyMMdd", Locale.ROOT).format(now), new SimpleDateFormat("HHmmss", Locale.ROOT).format(now),
                "0840", "02", "5999", String.valueOf(counter + 1)};
        String[] tags = {"", "9A", "9F21", "5F2A", "5F36", "9F15", "9F41"};
        int[] sizes = {0, 6, 6, 4, 2, 4, 8};
        emv.clear();
        emv.put("5A", TEST_CARD);
        emv.put("5F24", EXPIRY_TAG);
        emv.put("9F02", digits(amount, 12));
        emv.put("9F03", digits(other, 12));
        for (int i = 1; i < tags.length; i++) {
            emv.put(tags[i], digits(get(config, i).isEmpty() ? own[i] : get(config, i), sizes[i]));
        }
    }

    /** The held EMV data as TLV, of the tags listed (hex, any separators), or all. */
    private String emvData(String tagList) {
        StringBuilder out = new StringBuilder();
        for (String tag : tagList.isEmpty() ? new ArrayList<String>(emv.keySet()) : parseTags(tagList)) {
            String value = emv.get(tag);
            int length = value == null ? 0 : value.length() / 2;
            if (value != null) { out.append(tag).append(length > 127 ? "81" : "").append(String.format("%02X", length)).append(value); }
        }
        return out.toString();
    }

    private static List<String> parseTags(String list) {
        String hex = list.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
        List<String> tags = new ArrayList<String>();
        for (int i = 0; i + 2 <= hex.length(); i = tagEnd(hex, i)) {
            tags.add(hex.substring(i, tagEnd(hex, i)));
        }
        return tags;
    }

    /** BER-TLV: a tag whose low five bits are all set goes on while its bytes have the high bit. */
    private static int tagEnd(String hex, int i) {
        int b = Integer.parseInt(hex.substring(i, i + 2), 16);
        i += 2;
        if ((b & 0x1F) == 0x1F) {
            do {
                b = i + 2 <= hex.length() ? Integer.parseInt(hex.substring(i, i + 2), 16) : 0;
                i = Math.min(i + 2, hex.length());
            } while ((b & 0x80) != 0);
        }
        return i;
    }

    /** Tag to value of TLV data, as far as it is well formed. */
    private static Map<String, String> parseTlv(String data) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        String hex = data.toUpperCase(Locale.ROOT);
        try {
            for (int i = 0; i + 4 <= hex.length(); ) {
                int end = tagEnd(hex, i);
                int length = Integer.parseInt(hex.substring(end, end + 2), 16);
                end += 2;
                if (length > 0x80) {
                    int bytes = length & 0x7F;
                    length = Integer.parseInt(hex.substring(end, end + 2 * bytes), 16);
                    end += 2 * bytes;
                }
                values.put(hex.substring(i, end - 2), hex.substring(end, end + 2 * length));
                i = end + 2 * length;
            }
        } catch (RuntimeException e) {
            // the rest is not TLV
        }
        return values;
    }

    /** ISO 9564 format 0: the PIN field XOR the account's twelve digits before the check digit; in the clear, as the stand-in holds no keys. */
    private static String pinBlock(String account) {
        String pin = (String.format("0%X", PIN.length()) + PIN + "FFFFFFFFFFFFFFFF").substring(0, 16);
        String number = account.replaceAll("\\D", "");
        String pan = "0000" + digits(number.substring(0, Math.max(0, number.length() - 1)), 12);
        StringBuilder block = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            block.append(Character.toUpperCase(Character.forDigit(Character.digit(pin.charAt(i), 16) ^ Character.digit(pan.charAt(i), 16), 16)));
        }
        return block.toString();
    }

    /** DUKPT-style key serial number: key set, the terminal's serial, one more for each PIN entered. */
    private String ksn() {
        return String.format(Locale.ROOT, "FFFF%s%06X", SERIAL, ++pinEntries);
    }

    /** The rightmost digits of a number, zero-padded to the size. */
    private static String digits(String value, int size) {
        String padded = String.join("", Collections.nCopies(size, "0")) + value;
        return padded.substring(padded.length() - size);
    }

    private static String ascii(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes(StandardCharsets.ISO_8859_1)) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String report(String[] f) {
        if ("R00".equals(f[0])) {
            String edc = get(f, 2).isEmpty() ? "00" : get(f, 2);
            StringBuilder totals = new StringBuilder();
            for (int g = 0; g < EDC.length; g++) {
                if ("00".equals(edc) || EDC[g].equals(edc)) {
                    totals.append(totals.length() > 0 ? "&" : "").append(totals(g, get(f, 3)));
                }
            }
            return reply(f, OK, "OK", edc, totals.toString());
        } else if ("R02".equals(f[0])) {
            List<Txn> found = matching(f);
            int record = get(f, 5).matches("\\d+") ? Integer.parseInt(get(f, 5)) : 0;
            if (record >= found.size()) { return reply(f, NOT_FOUND, "NOT FOUND"); }
            Txn t = found.get(record);
            return reply(f, OK, "OK", String.valueOf(found.size()), String.valueOf(record), host(t), t.edc, t.type, "",
                    join(US, String.valueOf(t.amount), "0"), accountInfo(t), trace(t));
        }
        return reply(f, OK, "OK");
    }

    /** Count and amount of each transaction type of one EDC group, voided ones left out. */
    private String totals(int group, String card) {
        String[] items = new String[TOTAL_TYPES[group].length * 2];
        for (int i = 0; i < TOTAL_TYPES[group].length; i++) {
            String type = TOTAL_TYPES[group][i];
            List<Txn> of = transactions.stream().filter(t -> !t.voided && t.edc.equals(EDC[group]) && t.type.equals(type)
                    && (card.isEmpty() || card.equals(t.card))).collect(Collectors.toList());
            items[2 * i] = String.valueOf(of.size());
            items[2 * i + 1] = String.valueOf(of.stream().mapToLong(t -> t.amount).sum());
        }
        return join('=', items);
    }

    /** The transactions a detail report or a delete picks: EDC, payment type, card type, ref num, auth code, ECR ref. */
    private List<Txn> matching(String[] f) {
        String[] want = {"00".equals(get(f, 2)) ? "" : get(f, 2), get(f, 3), get(f, 4), get(f, 6), get(f, 7), get(f, 8)};
        return transactions.stream().filter(t -> {
            String[] have = {t.edc, t.type, t.card, t.ref, t.auth, t.ecrRef};
            return IntStream.range(0, have.length).allMatch(i -> want[i].isEmpty() || want[i].equals(have[i]));
        }).collect(Collectors.toList());
    }

    /** Close, force close, clear and purge take the batch's transactions out; close reports their net totals. */
    private String batch(String[] f) {
        String command = f[0];
        if (Arrays.asList("B00", "B02", "B04", "B06").contains(command)) {
            String edc = "B06".equals(command) ? "" : get(f, "B04".equals(command) ? 2 : 3);
            String[] counts = new String[EDC.length];
            String[] amounts = new String[EDC.length];
            for (int g = 0; g < EDC.length; g++) {
                long count = 0;
                long sum = 0;
                for (Iterator<Txn> it = transactions.iterator(); it.hasNext(); ) {
                    Txn t = it.next();
                    if (t.edc.equals(EDC[g]) && (edc.isEmpty() || "00".equals(edc) || edc.equals(t.edc))) {
                        count += t.voided || isVoid(t.type) ? 0 : 1;
                        sum += t.voided || isVoid(t.type) ? 0 : "02".equals(t.type) ? -t.amount : t.amount;
                        it.remove();
                    }
                }
                counts[g] = String.valueOf(count);
                amounts[g] = String.valueOf(sum);
            }
            if ("B04".equals(command) || "B06".equals(command)) { return reply(f, OK, "OK"); }
            String host = join(US, "00", "BATCH CLOSED", "", "", String.valueOf(counter), String.valueOf(batchNumber++));
            boolean force = "B02".equals(command);
            return reply(f, OK, "OK", host, force ? "" : join('=', counts), force ? "" : join('=', amounts),
                    new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(new Date()), TID, MID);
        } else if ("B12".equals(command)) {
            List<Txn> found = matching(f);
            if (found.isEmpty()) { return reply(f, NOT_FOUND, "NOT FOUND"); }
            transactions.remove(found.get(get(f, 5).matches("\\d+") ? Math.min(Integer.parseInt(get(f, 5)), found.size() - 1) : 0));
        }
        return reply(f, OK, "OK");
    }

    /** Form variables are name=value pairs; running a form records it and returns the variables it shows. */
    private String customForm(String[] f) {
        String command = f[0];
        List<String> values = new ArrayList<String>();
        if ("D00".equals(command)) {
            values.addAll(forms);
        } else if ("D02".equals(command)) {
            for (String name : get(f, 2).split("[\\x1f,]")) {
                if (formVariables.containsKey(name)) { values.add(name + "=" + formVariables.get(name)); }
            }
        } else if ("D04".equals(command)) {
            for (String pair : get(f, 2).split("[\\x1f,]")) {
                if (pair.indexOf('=') > 0) {
                    formVariables.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        } else if ("D06".equals(command)) {
            forms.add(get(f, 2));
            for (Map.Entry<String, String> entry : formVariables.entrySet()) {
                values.add(entry.getKey() + "=" + entry.getValue());
            }
        }
        return reply(f, OK, "OK", join(US, values.toArray(new String[0])));
    }

    /** Each command after the version is a base64 "STX request ETX"; each answer goes back as base64 "0 FS reply ETX". */
    private String multipleCommands(String[] f) {
        List<String> out = new ArrayList<String>(Arrays.asList(next(f[0]), VERSION, OK, "OK"));
        for (int i = 2; i < f.length; i++) {
            byte[] raw = decode(f[i]);
            if (raw == null || raw.length < 2) { continue; }
            String sub = new String(raw, StandardCharsets.ISO_8859_1);
            sub = sub.substring(sub.charAt(0) == STX ? 1 : 0, sub.lastIndexOf(ETX) > 0 ? sub.lastIndexOf(ETX) : sub.length());
            String answer = "0" + FS + answer(sub) + ETX;
            out.add(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return join(FS, out.toArray(new String[0]));
    }

    /** The reference of the transaction that the void or return with this reference named, or null. */
    public synchronized String originalReference(String ref) {
        Txn t = find(ref);
        return t == null || t.original == null ? null : t.original.ref;
    }

    private Txn find(String ref) {
        return transactions.stream().filter(t -> t.ref.equals(ref)).findFirst().orElse(null);
    }

    /** Host response, message, auth code, host reference, trace number, batch number. */
    private String host(Txn t) {
        return join(US, "00", "APPROVAL", t.auth, t.ref, String.valueOf(t.number), String.valueOf(batchNumber));
    }

    /** Account (last four digits), entry mode, expiry, EBT type, voucher, new account, card type. */
    private static String accountInfo(Txn t) {
        return join(US, mask(t.account), "", "", "", "", "", t.card);
    }

    /** Reference number, ECR reference number, time stamp. */
    private static String trace(Txn t) {
        return join(US, t.ref, t.ecrRef, t.time);
    }

    private static String mask(String account) {
        return account.length() > 4 ? account.substring(account.length() - 4) : account;
    }

    /** Reply code, version, result code and text, then the fields of the reply. */
    private static String reply(String[] request, String code, String text, String... fields) {
        List<String> all = new ArrayList<String>(Arrays.asList(next(request[0]), VERSION, code, text));
        all.addAll(Arrays.asList(fields));
        return join(FS, all.toArray(new String[0]));
    }

    /** The reply code answering a request code: T00 is answered by T01. */
    private static String next(String command) {
        if (!command.matches(".\\d\\d")) { return command; }
        return command.charAt(0) + String.format(Locale.ROOT, "%02d", Integer.parseInt(command.substring(1)) + 1);
    }

    private static String get(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static String join(char separator, String... parts) {
        return String.join(String.valueOf(separator), parts);
    }

    /** A TLS context with a fresh EC key and a self-signed X.509 certificate for 127.0.0.1, encoded by hand in DER. */
    private static SSLContext selfSigned() throws IOException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair pair = generator.generateKeyPair();
            byte[] algorithm = der(0x30, new byte[]{6, 8, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 4, 3, 2});
            byte[] name = der(0x30, der(0x31, der(0x30, concat(new byte[]{6, 3, 0x55, 4, 3},
                    der(0x0c, "127.0.0.1".getBytes(StandardCharsets.US_ASCII))))));
            SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long day = 86400000L;
            byte[] validity = der(0x30, concat(der(0x17, utc.format(new Date(System.currentTimeMillis() - day)).getBytes(StandardCharsets.US_ASCII)),
                    der(0x17, utc.format(new Date(System.currentTimeMillis() + 3650 * day)).getBytes(StandardCharsets.US_ASCII))));
            byte[] tbs = der(0x30, concat(der(0x02, new byte[]{1}), algorithm, name, validity, name, pair.getPublic().getEncoded()));
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            signer.update(tbs);
            byte[] encoded = der(0x30, concat(tbs, algorithm, der(0x03, concat(new byte[]{0}, signer.sign()))));
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
            char[] password = "terminal".toCharArray();
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setKeyEntry("terminal", pair.getPrivate(), password, new Certificate[]{certificate});
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IOException("cannot set up TLS", e);
        }
    }

    private static byte[] der(int tag, byte[] content) {
        int n = content.length;
        byte[] length = n < 0x80 ? new byte[]{(byte) n}
                : n < 0x100 ? new byte[]{(byte) 0x81, (byte) n} : new byte[]{(byte) 0x82, (byte) (n >> 8), (byte) n};
        return concat(new byte[]{(byte) tag}, length, content);
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
