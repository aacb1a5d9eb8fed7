/*
 * Tests of the register's less common tenders, all paying a seeded shampoo order of 12.96: a saved
 * card token, loyalty points, a membership balance, and an Astro reward that makes an item free.
 * seedFile shapes one seed for every test, and it reads the running test's name to switch Astro on
 * only for the astro test. paidBy then checks that the order was saved as finalized with one
 * payment of the whole total. The last test checks split payments and the loyalty program's
 * redemption and display rules.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.UI.Modules.Register.RegisterTestBase;
import com.velmeren.UI.Modules.Register.Payments.Subpages.TokenPaymentFragment;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardItemsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Astro.AstroRewardsPopup;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Synchronization.SyncManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The register's other tenders: a saved card, reward points, a membership; and Astro rewards at checkout. */
public class RegisterTendersTest extends RegisterTestBase {

    /**
     * Gives seedFile the running test's name, so the seed can vary by test.
     */
    @Rule
    public final TestName test = new TestName();

    /**
     * The seed with a PAX merchant that keeps cards, Ada's saved card and membership, a built-in loyalty program and an Astro
     * reward for her (Astro on for the astro test only, as it asks at every Charge).
     */
    @Override
    protected Path seedFile() throws Exception {
        JsonObject seed = seed();
        // The first customer's membership balance is 40.00, which the membership test draws down.
        seed.getAsJsonArray("v1/customers").get(0).getAsJsonObject().addProperty("membershipBalance", 40.0);
        JsonObject location = seed.getAsJsonArray("locations").get(0).getAsJsonObject();
        location.addProperty("membershipPayEnabled", true);
        // Only tests whose names start with "astro" get the integration.
        location.addProperty("enableAstroIntegration", test.getMethodName().startsWith("astro"));
        // The merchant id is stored encrypted, AES-256 and Base64 encoded, as the location's
        // settings expect.
        location.addProperty("encryptedCreditCardMerchantId",
                CryptographyManager.aes256EncryptToBase64("PX:TSYS", "YOUR_MERCHANT_ID_DECRYPTION_KEY"));
        location.addProperty("enableCreditCardTokenization", true);
        // Only the first product can be paid by membership, which caps what a membership pays on a
        // mixed order.
        seed.getAsJsonArray("catalog/products").get(0).getAsJsonObject().addProperty("enablePayingByMembership", true);
        // One saved card for customer 1, with the provider id of the Tsys merchant type the
        // location uses.
        seed.add("pos/tokens", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"customerId\": 1, \"cardType\": \"VISA\","
                + " \"maskedCard\": \"**** 1111\", \"token\": \"TOK-ADA\", \"creditCardProviderId\": "
                + DBCompany.MerchantType.Tsys.getProviderId() + "}]"));
        // An active membership for customer 1, found later by the membership sync.
        seed.add("pos/memberships", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"customerId\": 1, \"name\": \"Gold\","
                + " \"productTypeId\": 2, \"isActive\": true, \"membershipId\": \"M-1\"}]"));
        // the program comes with no provider (built in) and timeframe settings that list no timeframes
        seed.add("common/loyaltyprograms", JsonParser.parseString("[{\"id\": 1, \"companyId\": 1, \"enabled\": true, \"programName\": \"Stars\","
                + " \"redemptionType\": 0, \"timeframeSettings\": \"{}\", \"dollarsForPurchase\": 1.0, \"pointsForPurchase\": 1, \"minimalRedeemableAmount\": 5.0, \"rewardPointsConversionRate\": 1.0,"
                + " \"showPointsOnCustomerReceipts\": true}]"));
        // The reward's current quantity already equals its target, so one free item is due on the
        // eligible SKU.
        seed.add("pos/astro/rewards", JsonParser.parseString("[{\"rewardId\": \"R-1\", \"customerId\": 1, \"programName\": \"Sixth shampoo free\","
                + " \"currentQuantity\": 5, \"targetQuantity\": 5, \"freeQuantity\": 1,"
                + " \"eligibleProducts\": [{\"id\": \"1\", \"sku\": \"SHAMPOO-1\", \"quantity\": 1}]}]"));
        return write(seed);
    }

    private DBOrder startSale() {
        openRegister();
        return startOrder();
    }

    private void charge(String methodName) {
        clickCharge();
        pay(methodName);
    }

    /** The order's one payment, once the order is paid and saved. */
    private DBPayment paidBy(DBOrder order) {
        waitUntil(() -> reload(order) != null, 30);
        DBOrder saved = reload(order);
        // A payment on an order that isn't finalized means the tender didn't cover the whole
        // 12.96.
        assertTrue(saved.isFinalized());
        assertEquals(1, saved.getPayments().size());
        assertEquals(12.96, saved.getPayments().get(0).paymentAmount, 0.001);
        return saved.getPayments().get(0);
    }

    private void clickDialogButton(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's three buttons are tried in this order, and the first whose text matches is
        // clicked.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            if (text.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                idle();
                return;
            }
        }
        // Fails the test if no button has the text.
        throw new AssertionError("No button " + text);
    }

    @Test
    public void savedCardPaysTheOrderAndItsRefundGoesBackToTheCard() {
        DBOrder order = startSale();
        charge("Saved card");
        TokenPaymentFragment page = find(TokenPaymentFragment.class);
        OptionFormItem card = page.getView().findViewById(R.id.tokenItem);
        // The saved cards are loaded after the page shows, so the option list is polled until it
        // has entries.
        waitUntil(() -> !card.getOptionModels().isEmpty(), 20);
        card.open();
        // Position 1 is picked by calling the spinner's listener directly, as a user's pick would.
        card.getSpinner().getOnItemSelectedListener().onItemSelected(card.getSpinner(), null, 1, 1);
        page.getView().findViewById(R.id.next_button).performClick();
        DBPayment payment = paidBy(order);
        assertEquals(PaymentMethod.Type.CreditCard, payment.getPaymentType());
        // The saved card's masked number is kept in the payment's transaction data.
        assertTrue(payment.externalTransactionData, payment.externalTransactionData.contains("**** 1111"));

        // the ticket's Refund: the suggested card refund goes against the sale's transaction
        ticketAction("Refund");
        waitForRegister();
        DBOrder refundOrder = register().getOrder();
        charge("Credit card");
        waitUntil(() -> reload(refundOrder) != null && reload(refundOrder).isFinalized(), 30);
        DBPayment refund = reload(refundOrder).getPayments().get(0);
        assertEquals(-12.96, refund.paymentAmount, 0.001);
        // The sale's transaction id is read from its JSON data, and the refund's data must carry
        // it.
        String saleId = JsonParser.parseString(payment.externalTransactionData).getAsJsonObject().get("transactionId").getAsString();
        assertTrue(refund.externalTransactionData, refund.externalTransactionData.contains(saleId));
    }

    @Test
    public void rewardPointsPayFromTheCustomersBalance() {
        DBOrder order = startSale();
        charge("Stars");
        DBPayment payment = paidBy(order);
        assertEquals(PaymentMethod.Type.RewardPoints, payment.getPaymentType());
        // The balance left is 25.00 − 12.96 = 12.04.
        assertTrue(payment.externalTransactionData, payment.externalTransactionData.contains("\"balance\":12.04"));
    }

    @Test
    public void membershipPaysItsItems() {
        DBOrder order = startSale();
        // the customer's memberships, as her memberships tab downloads them
        SyncManager.getInstance().addSyncScenario(ICSyncScenario.membershipInfoRefreshSyncScenario(1));
        waitUntil(() -> !DBMembershipInfo.getActiveForCustomer(order.getCustomer(), DBMembershipInfo.ProductType.Membership).isEmpty(), 20);
        charge("Membership");
        DBPayment payment = paidBy(order);
        assertEquals(PaymentMethod.Type.Membership, payment.getPaymentType());
        // The membership's 40.00 less 12.96 leaves 27.04.
        assertTrue(payment.externalTransactionData, payment.externalTransactionData.contains("\"balance\":27.04"));
    }

    @Test
    public void astroRewardMakesAnItemFreeAndIsValidatedAtCheckout() {
        // Unlike the other tests, this one logs in and syncs first.
        logInAndSync();
        DBOrder order = startOrder();
        // A second shampoo joins the first, giving the reward's eligible item something to make
        // free.
        addProduct(1);

        // Charge: the customer's reward is offered, applied and its item picked
        clickCharge();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && "Astro rewards available".equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 20);
        clickDialogButton("Yes");
        ListView rewards = find(AstroRewardsPopup.class).getView().findViewById(R.id.listView);
        // The first row's view is built from the adapter so its apply button can be clicked.
        rewards.getAdapter().getView(0, null, rewards).findViewById(R.id.applyButton).performClick();
        idle();
        AstroRewardItemsPopup itemsPopup = find(AstroRewardItemsPopup.class);
        ListView items = itemsPopup.getView().findViewById(R.id.listView);
        assertEquals("Shampoo", items.getItemAtPosition(0));
        items.setItemChecked(0, true);
        ((ViewGroup) itemsPopup.getView().findViewById(R.id.navigation_right_container)).getChildAt(0).performClick();
        idle();
        assertEquals(2, order.getItems().size());
        // The free item may be either line, so it is found by its reward id.
        DBOrderItem free = "R-1".equals(order.getItems().get(0).getAstroRewardId()) ? order.getItems().get(0) : order.getItems().get(1);
        assertEquals("R-1", free.getAstroRewardId());
        // The rewarded line costs nothing, so only one shampoo is left to pay.
        assertEquals(0.0, free.price, 0.001);

        // Charge again: the reward is still valid; the drawer opens for this first sale and the other shampoo is paid
        clickCharge();
        waitUntil(() -> shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK") != null, 20);
        // The drawer prompt is answered before the cash page can take the payment.
        doneButton(openDrawerFromPrompt()).performClick();
        idle();
        pay("Cash");
        // paidBy checks the single 12.96 payment: one shampoo at full price, the other free.
        paidBy(order);
    }

    @Test
    public void rewardsRedeemUpToTheBalanceAndMembershipPaysOnlyItsItems() {
        DBOrder order = startSale();
        addProduct(2);
        // Shampoo 12.96 plus haircut 32.40 gives 45.36.
        assertEquals(12.96 + 32.4, order.total, 0.001);
        // a haircut can't be paid by membership: it pays the shampoo's $12.96 at most
        assertEquals(12.96, PaymentMethod.getPaymentMethodWithId(PaymentMethod.MEMBERSHIP_ID).maxPaymentAmountForOrder(order), 0.001);

        // the points pay Ada's whole $25 balance, the rest is asked for
        charge("Stars");
        waitUntil(() -> order.getPayments().size() == 1, 20);
        // Points cover only the 25.00 balance, not the 45.36 total.
        assertEquals(25.0, order.getPayments().get(0).paymentAmount, 0.001);
        pay("Cash");
        // 45.36 − 25.00 leaves 20.36 for cash.
        assertEquals(20.36, reload(order).getPayments().get(1).paymentAmount, 0.001);

        // the program's rules: a balance below its minimum can't be redeemed and shows as points, one a cent
        DBLoyaltyProgram stars = DBLoyaltyProgram.currentProgram();
        // 4.99 is below the program's 5.00 minimum, and 5.00 itself passes.
        assertFalse(stars.isRewardRedeemable(4.99));
        assertTrue(stars.isRewardRedeemable(5.0));
        // A balance below the minimum shows as points at 100 a dollar: 3.5 × 100 = 350.
        assertEquals("350 points", DBLoyaltyProgram.formatReward(3.5, true));
        // 12.04 is redeemable, so it shows as dollars.
        assertEquals("$12.04", DBLoyaltyProgram.formatReward(12.04, true));
    }
}
