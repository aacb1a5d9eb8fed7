// Stands in for the app's web service: the resources that do more than list and store entities.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static webservice.WebService.invalid;
import static webservice.WebService.now;
import static webservice.WebService.number;
import static webservice.WebService.ok;
import static webservice.WebService.string;

/**
 * Each answer is worked out from the store and the request. Gift cards, card transactions and
 * tee sheet check-ins live in collections that no device lists: "pos/giftcards",
 * "pos/payment/creditcard", "teesheet/checkins"; customers carry "loyaltyBalance",
 * "storeCreditBalance" and "qrCode" on the server only.
 */
final class Actions {
    private static final String CUSTOMERS = "v1/customers";
    private static final String GIFT_CARDS = "pos/giftcards";
    private static final String CARD_TRANSACTIONS = "pos/payment/creditcard";
    private static final String CHECK_INS = "teesheet/checkins";

    private Actions() { }

    static WebService.Answer run(WebService service, WebService.Request request) {
        Store store = service.store();
        JsonObject body = request.object();
        switch (request.path) {
            case "common/device/validate": {
                body.addProperty("employeeId", request.employeeId);
                store.upsert("common/devices", body);
                JsonObject data = new JsonObject();
                data.addProperty("companyTimeZone", string(company(store), "timeZone"));
                data.addProperty("companyTime", now(0));
                return ok(data);
            }
            case "common/device/operations": {
                List<JsonObject> operations = service.filter("common/device/operations", request);
                for (JsonObject operation : operations) {
                    store.remove("common/device/operations", operation);
                }
                return ok(Store.visible(operations));
            }
            case "common/appVersion":
                return ok(store.settings.get("appVersion"));
            case "v1/customer/search":
                return service.list(request, searchCustomers(store, request), false);
            case "v1/customer/search/exact": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject customer : store.all(CUSTOMERS)) {
                    for (String field : new String[]{"customerCode", "cellPhone", "phone", "email"}) {
                        String value = request.param(field);
                        if (value != null && !value.isEmpty() && value.equalsIgnoreCase(string(customer, field)) && !found.contains(customer)) {
                            found.add(customer);
                        }
                    }
                }
                return service.list(request, found, false);
            }
            case "catalog/products/search":
            case "v1/orders/search":
                return service.list(request, search(store, request.path.startsWith("catalog") ? "catalog/products" : "orders", request), false);
            case "customers/balance": {
                JsonObject data = new JsonObject();
                data.addProperty("balance", number(customer(store, request), "balance"));
                return ok(data);
            }
            case "pos/bonus/balance":
                return customer(store, request) == null ? invalid("Unknown customer")
                        : ok(number(customer(store, request), bonusField(request)));
            case "pos/bonus/add":
                return addBonus(store, customer(store, request), bonusField(request), request.number("amount"));
            case "customers/storecredit":
                for (JsonElement credit : request.body.getAsJsonArray()) {
                    JsonObject customer = store.findById(CUSTOMERS, credit.getAsJsonObject().get("customerId").getAsInt());
                    addBonus(store, customer, "storeCreditBalance", credit.getAsJsonObject().get("amount").getAsDouble());
                }
                return done();
            case "pos/cashregister/prepare":
                return prepareCashRegister(store, request);
            case "pos/giftcards/check":
                return checkGiftCards(store, request, body);
            case "pos/payment/web":
                return webPayment(store, request, body);
            case "v2/pos/account":
                return houseAccount(store, request);
            case "pos/payment/creditcard":
                return cardPayment(store, body);
            case "pos/payment/creditcard/void":
                return cardVoid(store, request);
            case "pos/creditcard/operation":
                return cardOperation(store, request);
            // Nothing is charged in this stub. A fresh random uuid comes back with spend and total
            // both equal to the requested amount, and the answer is always a success.
            case "pos/payment/levelup": {
                JsonObject data = new JsonObject();
                data.addProperty("uuid", UUID.randomUUID().toString());
                data.addProperty("spend_amount", request.number("amount"));
                data.addProperty("total_amount", request.number("amount"));
                return ok(data);
            }
            case "pos/discounts/validate":
                return validateDiscounts(store, request);
            case "pos/cashmachine/cassette/replace":
                store.insert("pos/cashmachine/cassettes", body);
                return done();
            case "pos/memberships/check":
                return store.find("pos/memberships", "membershipId", new JsonPrimitive(String.valueOf(request.param("membershipId")))) == null
                        ? done() : invalid("This membership id is already in use");
            case "pos/astro/rewards":
            case "pos/astro/rewards/validate":
                return astroRewards(store, request);
            case "teesheet/checkin/details":
            case "teesheet/checkin/void":
            case "teesheet/checkin/update":
                return teeSheet(store, request);
            case "ezlinks/checkins/state":
                store.insert("ezlinks/checkins/states", body);
                return done();
            case "synergy/operation": {
                JsonObject customer = store.find(CUSTOMERS, "cellPhone", body.get("cellPhone"));
                if (customer == null) {
                    return invalid("No Synergy account for this phone number");
                }
                JsonObject data = new JsonObject();
                data.add("accountNumber", customer.get("id"));
                data.addProperty("availableAmount", number(customer, "loyaltyBalance"));
                return ok(data);
            }
            case "pos/tax/avalara":
                return avalaraTax(store, body);
            case "v1/pos/delivery/calculate/fee":
                return ok(deliveryFee(store, body));
            case "v1/pos/delivery/calculate/time":
                return deliveryDates(store);
            case "v1/pos/delivery/validate": {
                JsonObject data = new JsonObject();
                data.add("time", deliveryTime(store, string(body, "shippingDate")));
                data.add("fee", deliveryFee(store, body));
                return ok(data);
            }
            case "v1/pos/order/shipping/update": {
                JsonObject order = store.findById("orders", body.get("orderId").getAsInt());
                if (order == null) {
                    return invalid("Unknown order");
                }
                for (String field : new String[]{"shippingStatusId", "shippingDate", "deliveryProviderId", "deliveryEmployeeId"}) {
                    if (body.has(field)) {
                        order.add(field, body.get(field));
                    }
                }
                store.touch(order);
                return done();
            }
            // The distance lookup never finds anything here. Whatever is sent, the reply is one
            // row holding one element of status NOT_FOUND, so no distance or duration is ever
            // returned.
            case "common/distancematrix": {
                JsonObject element = new JsonObject();
                element.addProperty("status", "NOT_FOUND");
                JsonObject row = new JsonObject();
                row.add("elements", array(element));
                JsonObject data = new JsonObject();
                data.add("rows", array(row));
                return ok(data);
            }
            case "pos/shiftreport":
                return shiftReport(store, request);
            case "pos/tipoff":
                store.insert("pos/tipoffs", body);
                return done();
            case "v1/customer/qrcode/validate": {
                JsonObject customer = store.find(CUSTOMERS, "qrCode", body.get("qrCode"));
                if (customer == null) {
                    return invalid("Unknown QR code");
                }
                JsonObject data = new JsonObject();
                data.add("customer", Store.visible(customer));
                JsonObject token = store.find("pos/tokens", "customerId", customer.get("id"));
                data.add("creditCard", token == null ? null : Store.visible(token));
                data.add("promotions", new JsonObject());
                data.addProperty("useRewards", number(customer, "loyaltyBalance") > 0);
                return ok(data);
            }
            default:
                return null;
        }
    }

    private static WebService.Answer done() {
        return ok((JsonElement) null);
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }

    private static JsonObject company(Store store) {
        List<JsonObject> companies = store.all("locations");
        return companies.isEmpty() ? null : companies.get(0);
    }

    private static JsonObject customer(Store store, WebService.Request request) {
        String id = request.param("customerId");
        return id == null ? null : store.findById(CUSTOMERS, Integer.parseInt(id));
    }

    private static String bonusField(WebService.Request request) {
        return "2".equals(request.param("type")) ? "storeCreditBalance" : "loyaltyBalance";
    }

    private static WebService.Answer addBonus(Store store, JsonObject customer, String field, double amount) {
        if (customer == null) {
            return invalid("Unknown customer");
        }
        customer.addProperty(field, number(customer, field) + amount);
        store.touch(customer);
        return ok(number(customer, field));
    }

    private static boolean contains(JsonObject entity, String field, String query) {
        String value = string(entity, field);
        return value != null && value.toLowerCase(Locale.US).contains(query.toLowerCase(Locale.US));
    }

    private static List<JsonObject> searchCustomers(Store store, WebService.Request request) {
        String query = request.param("query") == null ? "" : request.param("query");
        String filter = request.param("filterType");
        String[][] fields = {{"cellPhone", "phone"}, {"firstName", "lastName", "fullName"}, {"email"}, {"customerCode"}};
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject customer : store.all(CUSTOMERS)) {
            for (int type = 0; type < fields.length; type++) {
                if (filter != null && Integer.parseInt(filter) != type) {
                    continue;
                }
                for (String field : fields[type]) {
                    if (contains(customer, field, query) && !found.contains(customer)) {
                        found.add(customer);
                    }
                }
            }
        }
        return found;
    }

    /** Entities where a text field holds the query, or every other field given equals its value. */
    private static List<JsonObject> search(Store store, String collection, WebService.Request request) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject entity : store.all(collection)) {
            boolean keep = true;
            for (java.util.Map.Entry<String, JsonElement> field : request.object().entrySet()) {
                String key = field.getKey();
                if (key.equals("query")) {
                    String query = field.getValue().getAsString();
                    keep &= contains(entity, "sku", query) || contains(entity, "productCode", query) || contains(entity, "name", query)
                            || contains(entity, "orderNumber", query);
                } else if (!key.equals("page") && !key.equals("version") && field.getValue().isJsonPrimitive()) {
                    keep &= field.getValue().getAsString().equals(string(entity, key));
                }
            }
            if (keep) {
                found.add(entity);
            }
        }
        return found;
    }

    private static WebService.Answer prepareCashRegister(Store store, WebService.Request request) {
        for (JsonObject register : store.all("pos/cashregister/get")) {
            if (request.param("deviceId").equals(string(register, "deviceId")) && string(register, "closeDateTime") == null) {
                return ok(Store.visible(register));
            }
        }
        JsonObject register = new JsonObject();
        register.addProperty("deviceId", request.param("deviceId"));
        register.addProperty("employeeId", request.employeeId);
        register.add("companyId", store.findById("employees", request.employeeId).get("companyId"));
        register.addProperty("openDateTime", now(0));
        register.addProperty("startUpCash", number(store.settings, "startUpCash"));
        return ok(Store.visible(store.insert("pos/cashregister/get", register)));
    }

    private static WebService.Answer checkGiftCards(Store store, WebService.Request request, JsonObject body) {
        if (body.has("giftCards")) {
            JsonArray balances = new JsonArray();
            for (JsonElement id : body.getAsJsonArray("giftCards")) {
                JsonObject card = store.findById(GIFT_CARDS, id.getAsInt());
                if (card != null) {
                    JsonObject balance = new JsonObject();
                    balance.add("id", card.get("id"));
                    balance.add("remainingAmount", card.get("remainingAmount"));
                    balances.add(balance);
                }
            }
            return ok(balances);
        }
        JsonObject card = store.find(GIFT_CARDS, "giftCardCode", body.get("code"));
        if (card == null) {
            return new WebService.Answer(400, false, 1000, "Gift card not found", null);
        }
        JsonObject data = new JsonObject();
        data.addProperty("amount", number(card, "remainingAmount"));
        data.addProperty("transactionData", Store.visible(card).toString());
        return ok(data);
    }

    /**
     * Payments here only move stored balances. Type 1 debits a gift card's remainingAmount, or
     * with isHouseAccount the storeCreditBalance of the customer with that cell phone. Types 2 and
     * 3 debit the customer's loyalty or membership balance. A charge is capped at what the account
     * holds, so 30 asked of a balance of 20 charges 20. A refund adds its full amount.
     */
    private static WebService.Answer webPayment(Store store, WebService.Request request, JsonObject body) {
        int type = (int) request.number("type");
        double amount = request.number("amount") * (body.has("isRefund") && body.get("isRefund").getAsBoolean() ? -1 : 1);
        JsonObject attributes = body.has("attributes") ? body.getAsJsonObject("attributes") : new JsonObject();
        JsonObject account;
        String field;
        if (type == 1) {
            account = attributes.has("isHouseAccount") ? store.find(CUSTOMERS, "cellPhone", attributes.get("code"))
                    : store.find(GIFT_CARDS, "giftCardCode", attributes.get("code"));
            field = attributes.has("isHouseAccount") ? "storeCreditBalance" : "remainingAmount";
            if (attributes.has("isHouseAccount") && account != null && !String.valueOf(string(account, "pinCode")).equals(string(attributes, "pin"))) {
                return invalid("Wrong account PIN");
            }
        } else if (type == 2 || type == 3) {
            account = customer(store, request);
            field = type == 2 ? "loyaltyBalance" : "membershipBalance";
        } else {
            return invalid("This payment provider is not connected");
        }
        if (account == null) {
            return invalid("Account not found");
        }
        double charged = amount > 0 ? Math.min(amount, number(account, field)) : amount;
        account.addProperty(field, number(account, field) - charged);
        store.touch(account);
        JsonObject transaction = new JsonObject();
        transaction.add("id", account.get("id"));
        transaction.addProperty("amount", charged);
        transaction.addProperty("balance", number(account, field));
        JsonObject data = new JsonObject();
        data.addProperty("amount", Math.abs(charged));
        data.addProperty("transactionData", transaction.toString());
        return ok(data);
    }

    private static WebService.Answer houseAccount(Store store, WebService.Request request) {
        int operation = (int) request.number("operation");
        // the customer page names the account by cellPhone and pin; accountCellPhone and accountPin do it when given
        String cellPhone = operation == 2 || request.param("accountCellPhone") == null ? request.param("cellPhone") : request.param("accountCellPhone");
        String pin = request.param("accountPin") == null ? request.param("pin") : request.param("accountPin");
        JsonObject customer = cellPhone == null ? null : store.find(CUSTOMERS, "cellPhone", new JsonPrimitive(cellPhone));
        if (operation == 2 && customer == null) {
            customer = new JsonObject();
            for (String field : new String[]{"firstName", "lastName", "email", "cellPhone", "customerCode"}) {
                customer.add(field, request.object().get(field));
            }
            store.insert(CUSTOMERS, customer);
        } else if (customer == null || (operation != 2 && !String.valueOf(string(customer, "pinCode")).equals(pin))) {
            return invalid("Account not found or wrong PIN");
        }
        if (operation == 2 || operation == 3 || operation == 5) {
            customer.addProperty("pinCode", request.param(operation == 3 ? "newPin" : "pin"));
        } else if (operation == 7) {
            customer.addProperty("storeCreditBalance", number(customer, "storeCreditBalance") + request.number("amount"));
        }
        store.touch(customer);
        JsonObject account = new JsonObject();
        account.add("id", customer.get("id"));
        account.add("customerId", customer.get("id"));
        account.addProperty("type", 2);
        account.addProperty("amount", number(customer, "storeCreditBalance"));
        account.addProperty("remainingAmount", number(customer, "storeCreditBalance"));
        JsonObject data = new JsonObject();
        data.add("customer", Store.visible(customer));
        data.add("houseAccount", account);
        data.addProperty("transactionData", account.toString());
        return ok(data);
    }

    private static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    /**
     * No card processor is contacted. A stored token, a manual number of at least 12 digits that
     * passes the Luhn check, or any non-empty swipe data is approved for the full amount, negated
     * for a refund. The only declines are an unknown token, a bad number or no card data.
     */
    private static WebService.Answer cardPayment(Store store, JsonObject request) {
        String type = string(request, "type");
        String last4;
        if ("Token".equals(type)) {
            JsonObject token = store.find("pos/tokens", "token", request.get("creditCardToken"));
            if (token == null) {
                return invalid("Unknown card token");
            }
            last4 = string(token, "maskedCard");
        } else if ("Manual".equals(type)) {
            String number = String.valueOf(string(request, "cardNumber")).replaceAll("\\D", "");
            if (!luhn(number)) {
                return invalid("Invalid card number");
            }
            last4 = number.substring(number.length() - 4);
        } else if (string(request, "swipeData") != null && !string(request, "swipeData").isEmpty()) {
            last4 = "swipe";
        } else {
            return invalid("No card data");
        }
        JsonObject transaction = new JsonObject();
        transaction.addProperty("transactionId", UUID.randomUUID().toString());
        transaction.addProperty("card", last4);
        transaction.add("temporaryOrderId", request.get("temporaryOrderId"));
        double amount = number(request, "paymentAmount") * (request.has("isRefund") && request.get("isRefund").getAsBoolean() ? -1 : 1);
        transaction.addProperty("amount", amount);
        transaction.addProperty("state", "Approved");
        store.insert(CARD_TRANSACTIONS, transaction);
        return ok(cardResponse(transaction, request.get("creditCardProviderId")));
    }

    private static JsonObject cardResponse(JsonObject transaction, JsonElement providerId) {
        JsonObject data = new JsonObject();
        data.addProperty("amount", number(transaction, "amount"));
        data.add("creditCardProviderId", providerId);
        data.addProperty("transactionData", Store.visible(transaction).toString());
        return data;
    }

    private static WebService.Answer cardVoid(Store store, WebService.Request request) {
        String transactionData = request.param("transactionData");
        JsonObject sent = transactionData == null ? null : com.google.gson.JsonParser.parseString(transactionData).getAsJsonObject();
        JsonObject transaction = sent == null ? null : store.find(CARD_TRANSACTIONS, "transactionId", sent.get("transactionId"));
        if (transaction == null || !"Approved".equals(string(transaction, "state"))) {
            return invalid("Transaction not found or already voided");
        }
        double amount = request.param("amount") == null ? number(transaction, "amount") : request.number("amount");
        boolean batched = "true".equals(string(transaction, "batched"));
        if (batched && !"true".equals(request.param("fallbackOnRefund"))) {
            return invalid("The batch is closed: the transaction can no longer be voided");
        }
        transaction.addProperty("state", batched ? "Refunded" : "Voided");
        store.touch(transaction);
        JsonObject refund = transaction.deepCopy();
        refund.addProperty("amount", -amount);
        return ok(cardResponse(refund, request.object().get("creditCardProviderId")));
    }

    /**
     * Void and batch close are only flags on stored transactions here. Operation 1 marks the
     * newest open approved transaction Voided, and any other value marks every open one batched.
     * The answer counts the transactions that were open before the change.
     */
    private static WebService.Answer cardOperation(Store store, WebService.Request request) {
        List<JsonObject> open = new ArrayList<>();
        for (JsonObject transaction : store.all(CARD_TRANSACTIONS)) {
            if (!"true".equals(string(transaction, "batched")) && "Approved".equals(string(transaction, "state"))) {
                open.add(transaction);
            }
        }
        if ("1".equals(request.param("operation"))) {
            if (open.isEmpty()) {
                return invalid("No transaction to void");
            }
            open.get(open.size() - 1).addProperty("state", "Voided");
        } else {
            for (JsonObject transaction : open) {
                transaction.addProperty("batched", true);
            }
        }
        return ok(open.size());
    }

    private static WebService.Answer validateDiscounts(Store store, WebService.Request request) {
        for (JsonElement element : request.body.getAsJsonArray()) {
            JsonObject check = element.getAsJsonObject();
            if (check.get("limitationTimes") == null || check.get("limitationTimes").isJsonNull()) {
                continue;
            }
            int used = 0;
            for (JsonObject sale : store.all("customer/sales")) {
                if (string(sale, "discountId") != null && string(sale, "discountId").equals(string(check, "discountId"))
                        && string(sale, "customerId") != null && string(sale, "customerId").equals(string(check, "customerId"))) {
                    used++;
                }
            }
            if (used + number(check, "cartUsageTimes") > number(check, "limitationTimes")) {
                return invalid("Discount " + string(check, "discountId") + " is used up for this customer");
            }
        }
        return done();
    }

    private static WebService.Answer astroRewards(Store store, WebService.Request request) {
        JsonElement customerId = request.path.endsWith("validate") ? request.object().get("customerId")
                : new JsonPrimitive(Integer.parseInt(request.param("customerId")));
        JsonArray rewards = new JsonArray();
        for (JsonObject reward : store.all("pos/astro/rewards")) {
            if (!customerId.getAsString().equals(string(reward, "customerId"))) {
                continue;
            }
            JsonObject answer = Store.visible(reward);
            answer.addProperty("isValid", number(reward, "currentQuantity") >= number(reward, "targetQuantity"));
            JsonArray storeProducts = new JsonArray();
            for (JsonElement item : reward.getAsJsonArray("eligibleProducts")) {
                JsonObject product = store.find("catalog/products", "sku", item.getAsJsonObject().get("sku"));
                if (product != null) {
                    storeProducts.add(Store.visible(product));
                }
            }
            answer.add("eligibleStoreProducts", storeProducts);
            rewards.add(answer);
        }
        if (request.path.endsWith("validate")) {
            JsonArray asked = request.object().getAsJsonArray("rewards");
            JsonArray validated = new JsonArray();
            for (JsonElement element : asked) {
                JsonObject reward = element.getAsJsonObject();
                boolean valid = false;
                for (JsonElement known : rewards) {
                    valid |= known.getAsJsonObject().get("rewardId").equals(reward.get("rewardId"))
                            && known.getAsJsonObject().get("isValid").getAsBoolean();
                }
                reward.addProperty("isValid", valid);
                validated.add(reward);
            }
            return ok(validated);
        }
        return ok(rewards);
    }

    private static WebService.Answer teeSheet(Store store, WebService.Request request) {
        JsonElement id = request.object().get("checkinId");
        JsonObject checkIn = id == null ? null : store.findById(CHECK_INS, id.getAsInt());
        if (request.path.endsWith("update")) {
            for (JsonElement element : request.object().getAsJsonArray("customers")) {
                JsonObject entry = element.getAsJsonObject();
                for (JsonObject candidate : store.all(CHECK_INS)) {
                    for (JsonElement customer : candidate.getAsJsonArray("customers")) {
                        if (customer.getAsJsonObject().get("teeTimeId").equals(entry.get("teeTimeId"))) {
                            customer.getAsJsonObject().add("greenFee", entry.get("greenFee"));
                            customer.getAsJsonObject().add("cartFee", entry.get("cartFee"));
                            store.touch(candidate);
                        }
                    }
                }
            }
            return done();
        }
        if (checkIn == null || "true".equals(string(checkIn, "isVoided"))) {
            return invalid("Check-in not found");
        }
        if (request.path.endsWith("void")) {
            checkIn.addProperty("isVoided", true);
            store.touch(checkIn);
            return done();
        }
        return ok(Store.visible(checkIn));
    }

    /**
     * No outside tax service is asked here. An item's tax is its amount times the summed rates of
     * every tax listed by the categories mapped to its product, rounded to cents. For example, an
     * amount of 20 with rates 5 and 2.5 gives round(150) / 100 = 1.5, and an item whose sku
     * matches no product gets 0.
     */
    private static WebService.Answer avalaraTax(Store store, JsonObject order) {
        for (JsonElement element : order.getAsJsonArray("items")) {
            JsonObject item = element.getAsJsonObject();
            JsonObject product = store.find("catalog/products", "sku", item.get("sku"));
            double rate = 0;
            for (JsonObject map : store.all("catalog/product/taxes")) {
                if (product != null && product.get("id").equals(map.get("productId"))) {
                    JsonObject category = store.findById("taxcategories", map.get("taxCategoryId").getAsInt());
                    for (String taxId : String.valueOf(string(category, "taxIds")).split(",")) {
                        rate += taxId.trim().matches("\\d+") ? number(store.findById("taxes", Integer.parseInt(taxId.trim())), "rate") : 0;
                    }
                }
            }
            item.addProperty("tax", Math.round(number(item, "amount") * rate) / 100.0);
        }
        return ok(order);
    }

    /** The fee when the order is delivered: by its order type's shipping option where it has a type, else by its own. */
    private static JsonElement deliveryFee(Store store, JsonObject order) {
        JsonObject fee = store.settings.getAsJsonObject("deliveryFee");
        JsonElement orderTypeId = order.get("orderTypeId");
        JsonObject orderType = orderTypeId == null || orderTypeId.isJsonNull() ? null
                : store.findById("common/orderTypes", orderTypeId.getAsInt());
        JsonElement shippingOptionId = orderType == null ? order.get("shippingOptionId") : orderType.get("shippingOptionId");
        boolean delivered = fee != null && fee.get("shippingOptionId").equals(shippingOptionId);
        return delivered ? fee : null;
    }

    /** The order's delivery time, kept when it is one of the delivery hours still ahead; sent back with its zone. */
    private static JsonElement deliveryTime(Store store, String shippingDate) {
        if (shippingDate == null) {
            return null;
        }
        Date time;
        try {
            time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(shippingDate);
        } catch (ParseException e) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(time);
        boolean offered = false;
        for (JsonElement hour : store.settings.getAsJsonArray("deliveryHours")) {
            offered |= hour.getAsInt() == calendar.get(Calendar.HOUR_OF_DAY) && calendar.get(Calendar.MINUTE) == 0;
        }
        return offered && time.after(new Date())
                ? new JsonPrimitive(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(time)) : null;
    }

    private static WebService.Answer deliveryDates(Store store) {
        JsonArray dates = new JsonArray();
        for (int day = 1; day <= 3; day++) {
            JsonObject date = new JsonObject();
            String dayStart = now(day).substring(0, 11);
            date.addProperty("date", dayStart + "00:00:00" + now(day).substring(19));
            JsonArray times = new JsonArray();
            for (JsonElement hour : store.settings.getAsJsonArray("deliveryHours")) {
                JsonObject time = new JsonObject();
                String at = dayStart + String.format(Locale.US, "%02d:00:00", hour.getAsInt()) + now(day).substring(19);
                time.addProperty("processingStartTime", at);
                time.addProperty("processingEndTime", at);
                time.addProperty("pickupTime", at);
                times.add(time);
            }
            date.add("times", times);
            dates.add(date);
        }
        JsonObject data = new JsonObject();
        data.add("dates", dates);
        return ok(data);
    }

    private static WebService.Answer shiftReport(Store store, WebService.Request request) {
        String employeeId = request.param("employeeId");
        double[] totals = new double[4];
        for (JsonObject order : store.all("orders")) {
            String createdOn = String.valueOf(string(order, "createdOn"));
            if (employeeId.equals(string(order, "employeeId")) && createdOn.compareTo(request.param("startDate")) >= 0
                    && createdOn.compareTo(request.param("endDate")) <= 0) {
                totals[0]++;
                totals[1] += number(order, "total");
            }
        }
        for (JsonObject tip : store.all("tips")) {
            totals[2] += employeeId.equals(string(tip, "employeeId")) ? number(tip, "amount") : 0;
        }
        for (JsonObject payout : store.all("pos/tipoffs")) {
            totals[3] += employeeId.equals(string(payout, "employeeId")) ? number(payout, "amount") : 0;
        }
        JsonObject data = new JsonObject();
        data.addProperty("transactionsNumber", (int) totals[0]);
        data.addProperty("productsTotal", totals[1]);
        data.addProperty("tips", totals[2]);
        data.addProperty("tipOffAmount", totals[3]);
        return ok(data);
    }
}
