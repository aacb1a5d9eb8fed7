/*
 * Drives the web tee sheet end to end. seedFile adds golf settings, the green and cart fee
 * products and check-in 7 to the base seed. The test then opens the register and the tee sheet
 * module and fetches the page the WebView loaded from the local web service. It passes the
 * check-in's link to the WebView's client as a navigation, then waits for the register order built
 * from that check-in and checks its fee lines.
 */
package com.velmeren.UI.Modules.TeeSheet;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UI.Modules.Register.RegisterTestBase;

import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The web tee sheet: a check-in picked on its page becomes a register order with the players' green and cart fees. */
public class TeeSheetJobTest extends RegisterTestBase {

    /** The seed with golf and the web tee sheet on, the fee products and one check-in for two players. */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("isGolfFeaturesEnabled", true);
        location.addProperty("teeSheetType", 1);
        seed.add("location/partners", JsonParser.parseString("[{\"id\": 1, \"isGolfFeaturesEnabled\": true}]"));
        seed.getAsJsonArray("catalog/products").add(JsonParser.parseString("{\"id\": 5, \"companyId\": 1, \"name\": \"Green fee\","
                + " \"sku\": \"green_fee\", \"price\": 0.0, \"isMiscellaneous\": true, \"isActive\": true, \"isDeleted\": false}"));
        seed.getAsJsonArray("catalog/products").add(JsonParser.parseString("{\"id\": 6, \"companyId\": 1, \"name\": \"Cart fee\","
                + " \"sku\": \"cart_fee\", \"price\": 0.0, \"isMiscellaneous\": true, \"isActive\": true, \"isDeleted\": false}"));
        // Ada owes 40.0 green plus 15.0 cart and Ben only 40.0 green, so the expected order has
        // two lines: green fee with quantity 2 at 40.0 and cart fee with quantity 1 at 15.0.
        seed.add("teesheet/checkins", JsonParser.parseString("[{\"id\": 7, \"courseName\": \"North\", \"startingTee\": \"1\", \"customers\": ["
                + "{\"teeTimeId\": 1, \"customerId\": 1, \"firstName\": \"Ada\", \"lastName\": \"Lovelace\", \"greenFee\": 40.0, \"cartFee\": 15.0},"
                + "{\"teeTimeId\": 1, \"customerId\": 2, \"firstName\": \"Ben\", \"lastName\": \"Lovelace\", \"greenFee\": 40.0}]}]"));
        return write(seed);
    }

    @Test
    public void pickedCheckInBecomesARegisterOrder() throws Exception {
        openRegister();
        WebView page = (WebView) openModule(Module.Type.TEE_SHEET, TeeSheetFragment.class).getView();
        String pageUrl = shadowOf(page).getLastLoadedUrl();
        // The page is served by the in-process web service on localhost, at the port that service
        // reports.
        assertEquals("http://127.0.0.1:" + webService.getPort() + "/tee-sheet", pageUrl);

        String html;
        try (InputStream in = new URL(pageUrl).openStream()) {
            // With the "\A" delimiter the Scanner returns the whole stream as one token, so html
            // holds the full page.
            html = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next();
        }
        // The link text is made from the seeded check-in's course name and starting tee, and group
        // 1 captures its href, which may be relative.
        Matcher link = Pattern.compile("<a href=\"([^\"]+)\">North, tee 1</a>").matcher(html);
        // The page source is the failure message, so a missing link prints what was served.
        assertTrue(html, link.find());
        // The href is resolved against the page URL, and true from shouldOverrideUrlLoading means
        // the client took the link itself instead of letting the WebView load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, new URL(new URL(pageUrl), link.group(1)).toString()));

        // The order is built after the link is handled, so the test polls until the register holds
        // an order with both fee lines.
        waitUntil(() -> register() != null && register().getOrder() != null && register().getOrder().getItems().size() == 2, 20);
        DBOrder order = register().getOrder();
        assertEquals(7, order.getCustomAttributes().teeSheetCheckinInfo.id);
        for (DBOrderItem item : order.getItems()) {
            boolean green = "green_fee".equals(item.sku);
            // Lines are told apart by sku, and any line that is not green_fee is taken as the cart
            // fee.
            assertEquals(green ? 2 : 1, item.quantity, 0.001);
            assertEquals(green ? 40.0 : 15.0, item.price, 0.001);
        }
    }
}
