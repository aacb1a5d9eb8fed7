// Stands in for the app's web service: an HTTP server on 127.0.0.1 that answers the app's resources from its store.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Usage: java webservice.WebService PORT [SEED_FILE]   (seed file default: stubs/webservice/seed.json)
 * Point the app's base URL at http://127.0.0.1:PORT/ . Login (POST "login", {userName, password} or
 * {userName, pin}) hands out the key that every other request carries in its SessionKey header, with the
 * account's companies and employee records: those of the employees with that e-mail and password or PIN.
 * "employee/locations" lists the companies of the session employee's account (the employees with its e-mail).
 * Answers are {isSuccess, statusCode, message, data}; lists add pageCount and version.
 */
public class WebService {
    private static final int PAGE_SIZE = 100;
    private static final Set<String> LIST_PARAMS = new HashSet<>(Arrays.asList(
            "page", "version", "startDate", "endDate", "includeEcommerceImages", "currentVersion"));

    /** Resources that list a collection (GET, or POST with the ids or filters to list). */
    private static final Set<String> LISTS = new HashSet<>(Arrays.asList((
            "v1/location/advertisements booking/headers bookings employee/schedules catalog/products employee/timeclockSettings "
            + "employee/timeclocktypes booking/groups booking/resources booking/retentionTypes catalog/categories "
            + "catalog/kitproductitems catalog/menu/ingredients catalog/menu/item/modifier/maps catalog/menu/modifier/categoryMaps "
            + "catalog/menu/modifier/ingredientMaps catalog/menu/modifier/options catalog/menu/modifier/productMaps "
            + "catalog/menu/modifier/setMaps catalog/menu/modifier/sets catalog/menu/modifiers catalog/menu/product/related "
            + "catalog/menu/products catalog/menus catalog/product/related catalog/product/taxes catalog/productattributemaps "
            + "catalog/productattributes catalog/productionItems catalog/productionItems/productionItemModifierMaps "
            + "catalog/productionItems/productionItemProductMaps common/countries common/creditloanprograms common/currencies "
            + "common/currency/denominations common/loyaltyprograms common/orderTypes common/stateProvinces common/voidReasons "
            + "customer/customertypes customer/notetypes customers/questionAnswers employee/goals employee/groups "
            + "employee/services employee/timeclocks employees location/hours location/partners location/payments/custom "
            + "location/selfcheckout/devices location/selfcheckouts location/tipSettings location/walkin locations "
            + "locations/formcustomization/settings locations/payments/settings pos/cashregister/get pos/discount/categories "
            + "pos/discount/products pos/discount/timeRanges pos/discounts pos/pinpaddevices taxcategories taxes v1/customer/groups "
            + "v1/customers v1/customers/questions v1/location/kitchendisplays v1/location/poledisplays v2/locations/receiptdesigner/settings "
            + "employee/accessPermissionMaps pos/memberships customer/packageitems customer/notes pos/tokens orders payments "
            + "orderItems orderTaxes orderDiscounts orderItem/modifiers tips common/externalMappings "
            + "catalog/restaurant/room catalog/restaurant/section catalog/restaurant/table order/emails location/walkin/customers")
            .split(" ")));

    /** Resources that store what is put: each names its collection when it differs from the resource. */
    private static final Map<String, String> PUTS = new HashMap<>();
    /** Resources that list another resource's collection. */
    private static final Map<String, String> ALIASES = new HashMap<>();

    static {
        for (String put : ("customer/sales orderDiscounts orderItem/modifiers orderItems orderTaxes payments orders order/emails "
                + "order/sms booking/headers bookings catalog/restaurant/room catalog/restaurant/section catalog/restaurant/table "
                + "customer/notes employee/timeclocks employees location/walkin/customers locations pos/cashmachine/transactions "
                + "pos/drawerentries tips voids pos/tokens").split(" ")) {
            PUTS.put(put, put);
        }
        String[] puts = {"v2/customers", "v1/customers", "v1/orders/full", "orders", "pos/cashregisters", "pos/cashregister/get",
                "pos/pushpinpaddevices", "pos/pinpaddevices", "customers/external", "common/externalMappings",
                "pos/memberships", "pos/memberships/activations"};
        String[] aliases = {"v1/customers/specific", "v1/customers", "bookings/specific", "bookings", "orders/delivery", "orders",
                "payment/get", "payments", "orderitem/get", "orderItems", "ordertax/get", "orderTaxes", "tip/get", "tips",
                "orderdiscount/get", "orderDiscounts", "orderItem/modifiers/get", "orderItem/modifiers",
                "common/externalMappings/specific", "common/externalMappings", "customer/notes/specific", "customer/notes",
                "customers/questionAnswers/specific", "customers/questionAnswers",
                "catalog/restaurant/table/getRoom", "catalog/restaurant/room", "catalog/restaurant/table/getSection",
                "catalog/restaurant/section", "catalog/restaurant/table/getTable", "catalog/restaurant/table",
                "catalog/products/scan", "catalog/products"};
        for (int i = 0; i < puts.length; i += 2) {
            PUTS.put(puts[i], puts[i + 1]);
        }
        for (int i = 0; i < aliases.length; i += 2) {
            ALIASES.put(aliases[i], aliases[i + 1]);
        }
    }

    private final Store mStore;
    private final HttpServer mServer;
    private final Map<String, Integer> mSessions = new HashMap<>();

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: WebService PORT [SEED_FILE]");
            System.exit(2);
        }
        Path seed = Paths.get(args.length > 1 ? args[1] : "stubs/webservice/seed.json");
        WebService service = start(Integer.parseInt(args[0]), seed);
        System.out.println("Web service stand-in on http://127.0.0.1:" + service.getPort() + "/");
    }

    public static WebService start(int port, Path seedFile) throws IOException {
        return new WebService(port, seedFile);
    }

    private WebService(int port, Path seedFile) throws IOException {
        mStore = new Store(seedFile);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.createContext("/tee-sheet", this::teeSheetPage);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    // region Requests and answers

    static class Request {
        String method;
        String path;
        final Map<String, String> query = new HashMap<>();
        JsonElement body = JsonNull.INSTANCE;
        Integer employeeId;
        String param(String name) {
            if (query.containsKey(name)) {
                return query.get(name);
            }
            JsonElement value = body.isJsonObject() ? body.getAsJsonObject().get(name) : null;
            return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
        }
        double number(String name) {
            String value = param(name);
            return value == null ? 0 : Double.parseDouble(value);
        }
        JsonObject object() {
            return body.isJsonObject() ? body.getAsJsonObject() : new JsonObject();
        }
    }

    static class Answer {
        final int httpStatus;
        final JsonObject json = new JsonObject();
        Answer(int httpStatus, boolean success, int statusCode, String message, JsonElement data) {
            this.httpStatus = httpStatus;
            json.addProperty("isSuccess", success);
            json.addProperty("statusCode", statusCode);
            json.addProperty("message", message);
            json.add("data", data == null ? JsonNull.INSTANCE : data);
        }
    }

    static Answer ok(JsonElement data) {
        return new Answer(200, true, 0, null, data);
    }

    static Answer ok(Number data) {
        return ok(new JsonPrimitive(data));
    }

    /** A refused request, read by ICJsonTask as a validation error: the app appends its reasons to the message. */
    static Answer invalid(String message) {
        JsonArray reasons = new JsonArray();
        reasons.add(message);
        return new Answer(400, false, 20, "", reasons);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = answer(read(exchange));
        } catch (Exception e) {
            answer = new Answer(500, false, 99, String.valueOf(e), null);
        }
        send(exchange, answer.httpStatus, "application/json", answer.json.toString());
    }

    private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The web tee sheet's page: a link for each check-in that is not voided; a link carries its check-in's id. */
    private void teeSheetPage(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Tee sheet</h1>");
        for (JsonObject checkIn : mStore.all("teesheet/checkins")) {
            if (!"true".equals(string(checkIn, "isVoided"))) {
                html.append("<p><a href=\"/tee-sheet?checkinId=").append(string(checkIn, "id")).append("\">")
                        .append(string(checkIn, "courseName")).append(", tee ").append(string(checkIn, "startingTee")).append("</a></p>");
            }
        }
        send(exchange, 200, "text/html", html.append("</body></html>").toString());
    }

    private Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        request.method = exchange.getRequestMethod();
        // a path that opens with "//" is read by URI as an authority and a path: both are the path
        String authority = exchange.getRequestURI().getRawAuthority();
        request.path = ((authority == null ? "" : authority + "/") + exchange.getRequestURI().getPath())
                .replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) {
                    request.query.put(URLDecoder.decode(pair.substring(0, at), "UTF-8"), URLDecoder.decode(pair.substring(at + 1), "UTF-8"));
                }
            }
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] chunk = new byte[8192];
            for (int count; (count = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, count);
            }
        }
        String body = new String(buffer.toByteArray(), StandardCharsets.UTF_8).trim();
        if (!body.isEmpty()) {
            request.body = JsonParser.parseString(body);
        }
        String sessionKey = exchange.getRequestHeaders().getFirst("SessionKey");
        synchronized (mSessions) {
            request.employeeId = sessionKey == null ? null : mSessions.get(sessionKey);
        }
        return request;
    }

    private Answer answer(Request request) {
        if (request.path.equals("login")) {
            return login(request);
        }
        if (request.employeeId == null) {
            return new Answer(401, false, 10, "Session key is missing or unknown", null);
        }
        if (request.path.equals("employee/locations")) {
            return list(request, companies(account(mStore.findById("employees", request.employeeId))), false);
        }
        Answer answer = Actions.run(this, request);
        if (answer != null) {
            return answer;
        }
        if (request.method.equals("PUT") && PUTS.containsKey(request.path)) {
            return put(PUTS.get(request.path), request.body);
        }
        String collection = ALIASES.containsKey(request.path) ? ALIASES.get(request.path) : request.path;
        if (!request.method.equals("PUT") && LISTS.contains(collection)) {
            Set<String> keys = new HashSet<>(request.query.keySet());
            keys.addAll(request.object().keySet());
            keys.removeAll(Arrays.asList("page", "version", "includeEcommerceImages"));
            boolean wholeTable = collection.equals(request.path) && keys.isEmpty() && !request.body.isJsonArray();
            return list(request, filter(collection, request), wholeTable);
        }
        return new Answer(404, false, 99, "Unknown resource: " + request.method + " " + request.path, null);
    }

    /** The account's employees that the e-mail and password, or the PIN (and e-mail, where given), name: one a company. */
    private Answer login(Request request) {
        String userName = request.param("userName");
        List<JsonObject> employees = new ArrayList<>();
        for (JsonObject candidate : mStore.all("employees")) {
            boolean isUser = userName == null || userName.equalsIgnoreCase(string(candidate, "email"));
            boolean byPassword = userName != null && String.valueOf(request.param("password")).equals(string(candidate, "password"));
            boolean byPin = request.param("pin") != null && request.param("pin").equals(string(candidate, "pinCode"));
            if (isUser && (byPassword || byPin) && !"true".equals(string(candidate, "isDeleted"))) {
                employees.add(candidate);
            }
        }
        if (employees.isEmpty()) {
            return invalid("Wrong user name, password or PIN");
        }
        JsonObject employee = employees.get(0);
        String sessionKey = UUID.randomUUID().toString();
        int employeeId = employee.get("id").getAsInt();
        synchronized (mSessions) {
            mSessions.put(sessionKey, employeeId);
        }
        JsonObject data = new JsonObject();
        data.addProperty("sessionKey", sessionKey);
        data.addProperty("employeeId", employeeId);
        data.add("companyId", employee.get("companyId"));
        data.add("companies", Store.visible(companies(employees)));
        data.add("employees", Store.visible(employees));
        return ok(data);
    }

    /** The account's employees: those, not deleted, with the employee's e-mail. */
    private List<JsonObject> account(JsonObject employee) {
        List<JsonObject> employees = new ArrayList<>();
        for (JsonObject each : mStore.all("employees")) {
            if (String.valueOf(string(employee, "email")).equalsIgnoreCase(string(each, "email"))
                    && !"true".equals(string(each, "isDeleted"))) {
                employees.add(each);
            }
        }
        return employees;
    }

    /** The employees' companies, each once. */
    private List<JsonObject> companies(List<JsonObject> employees) {
        List<JsonObject> companies = new ArrayList<>();
        for (JsonObject each : employees) {
            JsonObject company = mStore.find("locations", "id", each.get("companyId"));
            if (company != null && !companies.contains(company)) {
                companies.add(company);
            }
        }
        return companies;
    }

    // endregion

    // region Lists and puts

    Store store() {
        return mStore;
    }

    /** The collection's entities that the request's ids, filters and date range select. */
    List<JsonObject> filter(String collection, Request request) {
        List<JsonObject> result = new ArrayList<>();
        JsonObject body = request.object();
        Set<String> ids = new HashSet<>();
        String idField = collection.equals("customer/notes") ? "customerId" : "id";
        if (request.body.isJsonArray()) {
            for (JsonElement id : request.body.getAsJsonArray()) {
                ids.add(id.getAsString());
            }
        }
        for (JsonObject entity : mStore.all(collection)) {
            boolean keep = !request.body.isJsonArray() || ids.contains(string(entity, idField));
            keep &= in(entity, "orderId", body.get("orders")) && in(entity, "entityId", body.get("ids"))
                    && in(entity, "entityUId", body.get("entityUIds"));
            if (request.param("version") != null) {
                keep &= entity.get(Store.VERSION).getAsLong() > Long.parseLong(request.param("version"));
            }
            if (request.param("startDate") != null && entity.has("startDate")) {
                keep &= string(entity, "startDate").compareTo(request.param("startDate")) >= 0
                        && string(entity, "startDate").compareTo(request.param("endDate")) <= 0;
            }
            Map<String, String> filters = new HashMap<>(request.query);
            for (Map.Entry<String, JsonElement> field : body.entrySet()) {
                if (field.getValue().isJsonPrimitive()) {
                    filters.put(field.getKey(), field.getValue().getAsString());
                }
            }
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                String key = filter.getKey().equals("type") ? "entityType" : filter.getKey();
                if (!LIST_PARAMS.contains(filter.getKey()) && entity.has(key)) {
                    keep &= filter.getValue().equals(string(entity, key));
                }
            }
            if (keep) {
                result.add(entity);
            }
        }
        return result;
    }

    private static boolean in(JsonObject entity, String field, JsonElement values) {
        if (values == null || !values.isJsonArray()) {
            return true;
        }
        for (JsonElement value : values.getAsJsonArray()) {
            if (value.getAsString().equals(string(entity, field))) {
                return true;
            }
        }
        return false;
    }

    /** One page of the entities, with the page count; for a whole table, the store version to ask from next time. */
    Answer list(Request request, List<JsonObject> entities, boolean wholeTable) {
        int page = request.param("page") == null ? 0 : (int) request.number("page");
        int pageCount = Math.max(1, (entities.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        List<JsonObject> pageEntities = entities.subList(Math.min(entities.size(), page * PAGE_SIZE),
                Math.min(entities.size(), (page + 1) * PAGE_SIZE));
        Answer answer = ok(Store.visible(pageEntities));
        answer.json.addProperty("pageCount", pageCount);
        if (wholeTable) {
            answer.json.addProperty("version", mStore.version());
        }
        return answer;
    }

    /** Stores the entities sent and maps each mobile id to its server id. */
    Answer put(String collection, JsonElement body) {
        if (!body.isJsonArray()) {
            return invalid("A list of entities is expected");
        }
        JsonArray map = new JsonArray();
        for (JsonElement element : body.getAsJsonArray()) {
            JsonObject entity = mStore.upsert(collection, element.getAsJsonObject());
            JsonObject pair = new JsonObject();
            pair.add("key", entity.get("mobileId"));
            pair.add("value", entity.get("id"));
            map.add(pair);
        }
        JsonObject data = new JsonObject();
        data.add("map", map);
        return ok(data);
    }

    // endregion

    // region Helpers

    static String string(JsonObject entity, String field) {
        JsonElement value = entity == null ? null : entity.get(field);
        return value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    static double number(JsonObject entity, String field) {
        JsonElement value = entity == null ? null : entity.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsDouble();
    }

    static String now(int addDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_YEAR, addDays);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(calendar.getTime());
    }

    // endregion
}
