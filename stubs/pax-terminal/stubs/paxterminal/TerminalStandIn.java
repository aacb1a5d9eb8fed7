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
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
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

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A request frame is STX, the fields separated by FS (sub-fields by US), ETX and the LRC, the XOR of
 * every byte after STX up to and including ETX. The terminal answers each frame with ACK (NAK on a bad
 * LRC), then sends its reply as frames of the form STX, more-flag ("1" more follow, "0" last), FS,
 * part of the reply, ETX, LRC, each acknowledged by the POS; after three NAKs it gives up with EOT.
 * Requests in that flagged form (multiple commands) are gathered until the "0" frame. Over HTTP the
 * frame comes base64-encoded after '?' in the URL (GET, or the bare URL) or as a POST body, and the
 * reply frame is the body of a 200 answer.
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
        int number;
        long amount;
        String edc, type, card, account, ref, auth, ecrRef, time;
        boolean voided;
    }

    private final ServerSocket server;
    private final Mode mode;
    private final Thread acceptor;
    private final List<Txn> transactions = new ArrayList<Txn>();
    private final Map<String, String> variables = new HashMap<String, String>();
    private final Map<String, String> formVariables = new LinkedHashMap<String, String>();
    private final Set<String> forms = new LinkedHashSet<String>();
    private final StringBuilder pending = new StringBuilder();
    private int counter;
    private int batchNumber = 1;

    private TerminalStandIn(ServerSocket server, Mode mode) {
        this.server = server;
        this.mode = mode;
        acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "pax-terminal-" + server.getLocalPort());
        acceptor.setDaemon(true);
    }

    public static TerminalStandIn start(int port, Mode mode) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        ServerSocket socket;
        if (mode == Mode.SSL || mode == Mode.HTTPS) {
            socket = selfSigned().getServerSocketFactory().createServerSocket(port, 50, local);
        } else {
            socket = new ServerSocket(port, 50, local);
        }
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

    /** Usage: TerminalStandIn [port] [TCP|SSL|HTTP|HTTPS]; defaults come from pax.terminal.port and pax.terminal.mode. */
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
                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "pax-terminal-connection");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try {
            socket.setSoTimeout(60000);
            if (mode == Mode.HTTP || mode == Mode.HTTPS) {
                serveHttp(socket.getInputStream(), socket.getOutputStream());
            } else {
                serveFrames(socket, socket.getInputStream(), socket.getOutputStream());
            }
        } catch (IOException e) {
            // the POS hung up
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing anyway
            }
        }
    }

    private void serveFrames(Socket socket, InputStream in, OutputStream out) throws IOException {
        byte[] frame;
        while ((frame = readFrame(in)) != null) {
            if (!lrcMatches(frame)) {
                out.write(NAK);
                out.flush();
                continue;
            }
            out.write(ACK);
            out.flush();
            String request = gather(content(frame));
            if (request == null) {
                continue;
            }
            String reply = answer(request);
            for (int start = 0; start < reply.length() || start == 0; start += PACKET) {
                boolean last = start + PACKET >= reply.length();
                byte[] packet = frame((last ? "0" : "1") + FS + reply.substring(start, last ? reply.length() : start + PACKET));
                if (!deliver(socket, in, out, packet)) {
                    return;
                }
            }
        }
    }

    /** Sends one reply frame and waits for the POS's ACK, resending on NAK; false when the exchange is over. */
    private static boolean deliver(Socket socket, InputStream in, OutputStream out, byte[] packet) throws IOException {
        socket.setSoTimeout(10000);
        try {
            for (int tries = 0; tries < 3; tries++) {
                out.write(packet);
                out.flush();
                int b;
                do {
                    b = in.read();
                } while (b != -1 && b != ACK && b != NAK);
                if (b == ACK) {
                    return true;
                }
                if (b == -1) {
                    return false;
                }
            }
            out.write(EOT);
            out.flush();
            return false;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            socket.setSoTimeout(60000);
        }
    }

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        byte[] frame = readHttpFrame(in);
        String head;
        byte[] body = new byte[0];
        if (frame == null || !lrcMatches(frame)) {
            head = "HTTP/1.1 400 Bad Request\r\n";
        } else {
            String request = gather(content(frame));
            if (request == null) {
                String first = pending.toString().split(String.valueOf(FS), -1)[0];
                body = frame("0" + FS + next(first) + FS + VERSION + FS + OK + FS + "OK");
            } else {
                body = frame("0" + FS + answer(request));
            }
            head = "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\n";
        }
        out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /**
     * Reads "GET /?base64 HTTP/1.1", a POST with the base64 (or the bare frame) as body, or the bare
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
                int length = 0;
                for (String line : text.substring(0, headEnd).split("\r\n")) {
                    if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                if (text.length() >= headEnd + 4 + length) {
                    String payload = text.substring(headEnd + 4, headEnd + 4 + length);
                    return payload.startsWith(String.valueOf(STX)) ? payload.getBytes(StandardCharsets.ISO_8859_1) : decode(payload);
                }
            }
            if (text.startsWith("http") && text.indexOf('?') > 0) {
                byte[] frame = decode(text.substring(text.indexOf('?') + 1).trim());
                if (frame != null && frameLength(frame) == frame.length) {
                    return frame;
                }
            }
            int read;
            try {
                read = in.read(buffer);
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (read < 0) {
                return null;
            }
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
    private static byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
        } while (b != -1 && b != STX);
        if (b == -1) {
            return null;
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        while ((b = in.read()) != -1) {
            frame.write(b);
            if (b == ETX) {
                int lrc = in.read();
                if (lrc == -1) {
                    return null;
                }
                frame.write(lrc);
                return frame.toByteArray();
            }
        }
        return null;
    }

    /** The length of the complete frame at the start of the bytes, or -1 while it is incomplete. */
    private static int frameLength(byte[] bytes) {
        if (bytes.length == 0 || bytes[0] != STX) {
            return -1;
        }
        for (int i = 1; i < bytes.length - 1; i++) {
            if (bytes[i] == ETX) {
                return i + 2;
            }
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
        if (content.charAt(0) == '1') {
            return null;
        }
        String request = pending.toString();
        pending.setLength(0);
        return request;
    }

    private synchronized String answer(String request) {
        String[] f = request.split(String.valueOf(FS), -1);
        switch (f[0].isEmpty() ? ' ' : f[0].charAt(0)) {
            case 'T':
                return payment(f);
            case 'A':
                return manage(f);
            case 'R':
                return report(f);
            case 'B':
                return batch(f);
            case 'D':
                return customForm(f);
            case 'M':
                return multipleCommands(f);
            case 'I':
                return reply(f, OK, "OK", "", String.valueOf(PACKET));
            default:
                return reply(f, NOT_FOUND, "UNSUPPORTED COMMAND");
        }
    }

    private String payment(String[] f) {
        String command = f[0];
        String type = get(f, 2);
        String[] amounts = get(f, 3).split(String.valueOf(US), -1);
        boolean noCard = "T10".equals(command) || "T14".equals(command);
        String[] card = noCard ? new String[0] : get(f, 4).split(String.valueOf(US), -1);
        String[] refs = get(f, noCard ? 4 : 5).split(String.valueOf(US), -1);
        String account = part(card, 0).isEmpty() ? TEST_CARD : part(card, 0);
        if ("T14".equals(command)) {
            return reply(f, OK, "OK", "CREDIT", mask(account));
        }
        String edc = "";
        for (String[] tender : TENDERS) {
            edc = tender[0].equals(command) ? tender[1] : edc;
        }
        String amount = part(amounts, 0);
        Txn original = null;
        if (type.compareTo("16") >= 0 && type.compareTo("22") <= 0) {
            original = find(part(refs, 3));
            if (original == null || original.voided) {
                return reply(f, DECLINED, "ORIGINAL NOT FOUND");
            }
            amount = amount.isEmpty() ? String.valueOf(original.amount) : amount;
        } else if ("23".equals(type) && amount.isEmpty()) {
            amount = "0";
        }
        if (edc.isEmpty() || !amount.matches("\\d{1,9}")) {
            return reply(f, DECLINED, edc.isEmpty() ? "TENDER NOT SUPPORTED" : "AMOUNT INVALID");
        }
        Txn t = new Txn();
        t.number = ++counter;
        t.amount = Long.parseLong(amount);
        t.edc = edc;
        t.type = type;
        t.account = account;
        t.card = cardType(account);
        t.ref = String.format(Locale.ROOT, "%04d", counter);
        t.auth = String.format(Locale.ROOT, "A%05d", counter);
        t.ecrRef = part(refs, 0);
        t.time = now();
        if (original != null) {
            original.voided = true;
        }
        if (!"23".equals(type)) {
            transactions.add(t);
        }
        String money = join(US, amount, "0", part(amounts, 1), part(amounts, 2), part(amounts, 3), part(amounts, 4), "", "", part(amounts, 6));
        List<String> out = new ArrayList<String>(Arrays.asList(next(command), VERSION, OK, "APPROVED", host(t), type, money));
        if ("T10".equals(command)) {
            out.add(trace(t));
        } else if ("T12".equals(command)) {
            out.addAll(Arrays.asList("", trace(t)));
        } else {
            out.addAll(Arrays.asList(accountInfo(t), trace(t)));
        }
        return join(FS, out.toArray(new String[0]));
    }

    private String manage(String[] f) {
        String command = f[0];
        if ("A00".equals(command)) {
            return reply(f, OK, "OK", SERIAL, "STAND-IN", VERSION, "00:00:00:00:00:01", "16", "32", "00:00:00:00:00:02",
                    join(US, "APPNAME=TerminalStandIn", "APPVERSION=" + VERSION));
        } else if ("A02".equals(command)) {
            String[] values = new String[5];
            for (int i = 0; i < 5; i++) {
                values[i] = variables.containsKey(get(f, 3 + i)) ? variables.get(get(f, 3 + i)) : "";
            }
            return reply(f, OK, "OK", values);
        } else if ("A04".equals(command)) {
            for (int i = 3; i < 13; i += 2) {
                if (!get(f, i).isEmpty()) {
                    variables.put(get(f, i), get(f, i + 1));
                }
            }
        } else if ("A06".equals(command)) {
            return reply(f, OK, "OK", get(f, 3).isEmpty() ? "" : "1");
        }
        return reply(f, OK, "OK");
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
            if (record >= found.size()) {
                return reply(f, NOT_FOUND, "NOT FOUND");
            }
            Txn t = found.get(record);
            String money = join(US, String.valueOf(t.amount), "0");
            return reply(f, OK, "OK", String.valueOf(found.size()), String.valueOf(record), host(t), t.edc, t.type, "", money,
                    accountInfo(t), trace(t));
        }
        return reply(f, OK, "OK");
    }

    private String totals(int group, String card) {
        String[] items = new String[TOTAL_TYPES[group].length * 2];
        for (int i = 0; i < TOTAL_TYPES[group].length; i++) {
            long count = 0;
            long sum = 0;
            for (Txn t : transactions) {
                if (t.edc.equals(EDC[group]) && t.type.equals(TOTAL_TYPES[group][i]) && (card.isEmpty() || card.equals(t.card))) {
                    count++;
                    sum += t.amount;
                }
            }
            items[2 * i] = String.valueOf(count);
            items[2 * i + 1] = String.valueOf(sum);
        }
        return join('=', items);
    }

    /** The transactions a detail report or a delete picks: EDC, payment type, card type, ref num, auth code, ECR ref. */
    private List<Txn> matching(String[] f) {
        List<Txn> found = new ArrayList<Txn>();
        for (Txn t : transactions) {
            String[] have = {t.edc, t.type, t.card, t.ref, t.auth, t.ecrRef};
            String[] want = {"00".equals(get(f, 2)) ? "" : get(f, 2), get(f, 3), get(f, 4), get(f, 6), get(f, 7), get(f, 8)};
            boolean match = true;
            for (int i = 0; i < have.length; i++) {
                match &= want[i].isEmpty() || want[i].equals(have[i]);
            }
            if (match) {
                found.add(t);
            }
        }
        return found;
    }

    private String batch(String[] f) {
        String command = f[0];
        if ("B00".equals(command) || "B02".equals(command) || "B04".equals(command) || "B06".equals(command)) {
            String edc = "B06".equals(command) ? "" : get(f, "B04".equals(command) ? 2 : 3);
            String[] counts = new String[EDC.length];
            String[] amounts = new String[EDC.length];
            for (int g = 0; g < EDC.length; g++) {
                long count = 0;
                long sum = 0;
                for (Iterator<Txn> it = transactions.iterator(); it.hasNext(); ) {
                    Txn t = it.next();
                    if (!t.edc.equals(EDC[g]) || !(edc.isEmpty() || "00".equals(edc) || edc.equals(t.edc))) {
                        continue;
                    }
                    if (!t.voided && (t.type.compareTo("16") < 0 || t.type.compareTo("22") > 0)) {
                        count++;
                        sum += "02".equals(t.type) ? -t.amount : t.amount;
                    }
                    it.remove();
                }
                counts[g] = String.valueOf(count);
                amounts[g] = String.valueOf(sum);
            }
            if ("B04".equals(command) || "B06".equals(command)) {
                return reply(f, OK, "OK");
            }
            String host = join(US, "00", "BATCH CLOSED", "", "", String.valueOf(counter), String.valueOf(batchNumber++));
            boolean force = "B02".equals(command);
            return reply(f, OK, "OK", host, force ? "" : join('=', counts), force ? "" : join('=', amounts), now(), TID, MID);
        } else if ("B12".equals(command)) {
            List<Txn> found = matching(f);
            if (found.isEmpty()) {
                return reply(f, NOT_FOUND, "NOT FOUND");
            }
            transactions.remove(found.get(get(f, 5).matches("\\d+") ? Math.min(Integer.parseInt(get(f, 5)), found.size() - 1) : 0));
        }
        return reply(f, OK, "OK");
    }

    private String customForm(String[] f) {
        String command = f[0];
        if ("D00".equals(command)) {
            return reply(f, OK, "OK", join(US, forms.toArray(new String[0])));
        } else if ("D02".equals(command)) {
            List<String> values = new ArrayList<String>();
            for (String name : get(f, 2).split("[\\x1f,]")) {
                if (formVariables.containsKey(name)) {
                    values.add(name + "=" + formVariables.get(name));
                }
            }
            return reply(f, OK, "OK", join(US, values.toArray(new String[0])));
        } else if ("D04".equals(command)) {
            for (String pair : get(f, 2).split("[\\x1f,]")) {
                if (pair.indexOf('=') > 0) {
                    formVariables.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
                }
            }
        } else if ("D06".equals(command)) {
            if (get(f, 2).isEmpty()) {
                return reply(f, NOT_FOUND, "FORM NAME REQUIRED");
            }
            forms.add(get(f, 2));
            List<String> values = new ArrayList<String>();
            for (Map.Entry<String, String> entry : formVariables.entrySet()) {
                values.add(entry.getKey() + "=" + entry.getValue());
            }
            return reply(f, OK, "OK", join(US, values.toArray(new String[0])));
        }
        return reply(f, OK, "OK");
    }

    /** Each command after the version is a base64 "STX request ETX"; each answer goes back as base64 "0 FS reply ETX". */
    private String multipleCommands(String[] f) {
        List<String> out = new ArrayList<String>(Arrays.asList(next(f[0]), VERSION, OK, "OK"));
        for (int i = 2; i < f.length; i++) {
            byte[] raw = decode(f[i]);
            if (raw == null || raw.length < 2) {
                continue;
            }
            String sub = new String(raw, StandardCharsets.ISO_8859_1);
            sub = sub.substring(sub.charAt(0) == STX ? 1 : 0, sub.lastIndexOf(ETX) > 0 ? sub.lastIndexOf(ETX) : sub.length());
            String answer = "0" + FS + answer(sub) + ETX;
            out.add(Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.ISO_8859_1)));
        }
        return join(FS, out.toArray(new String[0]));
    }

    private Txn find(String ref) {
        for (Txn t : transactions) {
            if (t.ref.equals(ref)) {
                return t;
            }
        }
        return null;
    }

    private String host(Txn t) {
        return join(US, "00", "APPROVAL", t.auth, t.ref, String.valueOf(t.number), String.valueOf(batchNumber));
    }

    private static String accountInfo(Txn t) {
        return join(US, mask(t.account), "", "", "", "", "", t.card);
    }

    private static String trace(Txn t) {
        return join(US, t.ref, t.ecrRef, t.time);
    }

    private static String mask(String account) {
        return account.length() > 4 ? account.substring(account.length() - 4) : account;
    }

    private static String cardType(String account) {
        if (account.startsWith("4")) {
            return "01";
        } else if (account.startsWith("5") || account.startsWith("2")) {
            return "02";
        } else if (account.startsWith("34") || account.startsWith("37")) {
            return "03";
        } else if (account.startsWith("6")) {
            return "04";
        }
        return "99";
    }

    private static String reply(String[] request, String code, String text, String... fields) {
        String[] all = new String[fields.length + 4];
        all[0] = next(request[0]);
        all[1] = VERSION;
        all[2] = code;
        all[3] = text;
        System.arraycopy(fields, 0, all, 4, fields.length);
        return join(FS, all);
    }

    /** The reply code answering a request code: T00 is answered by T01. */
    private static String next(String command) {
        if (command.length() == 3 && Character.isDigit(command.charAt(1)) && Character.isDigit(command.charAt(2))) {
            return command.charAt(0) + String.format(Locale.ROOT, "%02d", Integer.parseInt(command.substring(1)) + 1);
        }
        return command;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        return format.format(new Date());
    }

    private static String get(String[] fields, int index) {
        return index < fields.length ? fields[index] : "";
    }

    private static String part(String[] parts, int index) {
        return get(parts, index);
    }

    private static String join(char separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            joined.append(i > 0 ? String.valueOf(separator) : "").append(parts[i] == null ? "" : parts[i]);
        }
        return joined.toString();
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
            byte[] serial = der(0x02, new byte[]{1});
            byte[] tbs = der(0x30, concat(serial, algorithm, name, validity, name, pair.getPublic().getEncoded()));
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
