/*
 * Runs sync tasks end to end against a local WebService started from seed.json, with Robolectric's
 * main looper paused. A test executes a task, then polls until its state, a listener list or a
 * Result callback shows it is done. While polling, it idles the main looper so that queued
 * callbacks run. The static helpers logIn, run, await, awaitSize and Result are reused by
 * SyncErrorsTest. The tests cover customer search, puts and refetches, house-account calls, bonus,
 * LevelUp payments, card tokens, and register checks such as device, discount, delivery-date,
 * check-in and cassette calls.
 */
package com.velmeren.Syncronization;

import android.os.Looper;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCreditCardToken;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.LevelUp.LevelUpPaymentTask;
import com.velmeren.Syncronization.Specific.BookingSpecialGetTask;
import com.velmeren.Syncronization.Specific.CreditCardTokenPutTask;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.Syncronization.Specific.MissingCustomersTask;
import com.velmeren.Syncronization.Specific.ReplaceCashMachineCassetteTask;
import com.velmeren.Syncronization.Specific.Shipping.GetAvailableDeliveryDatesTask;
import com.velmeren.Syncronization.Specific.SingleCustomerPutTask;
import com.velmeren.Syncronization.Specific.TeeSheet.UpdateCheckInTask;
import com.velmeren.Syncronization.Specific.ValidateDeviceTask;
import com.velmeren.Syncronization.Specific.ValidateDiscountsTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first commit's sync tasks, run as the app runs them, against the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncTasksTest {
    /**
     * One instance per test. It is started in logIn and stopped in stop.
     */
    private WebService mWebService;

    @Before
    public void logIn() throws Exception {
        // Port 0 lets the server take any free port. The URL on the next line uses the port it
        // reports.
        mWebService = WebService.start(0, Paths.get("stubs/webservice/seed.json"));
        Settings.putString("WEBSERVICE_ENDPOINT_URL", "http://127.0.0.1:" + mWebService.getPort());
        logIn(mWebService);
    }

    @After
    public void stop() {
        mWebService.stop();
    }

    /** Opens a session through the stand-in's login route, as LoginFragment does. */
    static void logIn(WebService webService) {
        // Logs in with the owner account and PIN 1111. The server's data node supplies the session
        // key, employee id and company id.
        Map<String, Object> params = new HashMap<>();
        params.put("userName", "owner@example.com");
        params.put("pin", "1111");
        // An anonymous ICJsonTask with request id 1 on the "login" route. Its only change is to
        // fill UserSession before the normal handling runs.
        ICJsonTask login = new ICJsonTask(1, "login", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONObject data = json.optJSONObject(NODE_DATA);
                // The session is opened before super is called. That way the session is in place
                // by the time the task is marked finished and run returns.
                UserSession.getInstance().open(data.optString("sessionKey"));
                UserSession.getInstance().setCurrentUserId(data.optInt("employeeId"));
                UserSession.getInstance().setCurrentCompanyId(data.optInt("companyId"));
                super.onReceivedValidJson(json);
            }
        };
        run(login);
        // If the reply had no data node, optJSONObject would give null and the call above would
        // throw. The assert fails when no session was opened.
        assertTrue(UserSession.getInstance().isOpened());
    }

    /** Executes the task and waits, bounded, until it finishes or fails. */
    static WebTask.TaskState run(WebTask task) {
        // A bare execute runs the task on its own, outside any SyncManager scenario.
        task.execute();
        await(task);
        return task.getState();
    }

    /**
     * Finished and failed both count as done, so callers must check the state they get back.
     */
    static void await(final WebTask task) {
        await(new Condition() {
            @Override
            public boolean isMet() {
                return task.getState() == WebTask.TaskState.FINISHED || task.getState() == WebTask.TaskState.FAILED;
            }
        });
    }

    /**
     * Any check polled by await, such as a task state, a list size or a callback outcome.
     */
    interface Condition {
        boolean isMet();
    }

    /**
     * Waits up to 500 rounds of 20 ms, about 10 seconds in all, and stops early once the condition
     * holds.
     */
    static void await(Condition condition) {
        for (int i = 0; i < 500 && !condition.isMet(); i++) {
            // In PAUSED looper mode, callbacks posted to the main thread run only when the looper
            // is idled. Without this, listeners would never fire.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // One more idle after the loop, so that a callback queued during the last sleep still
        // counts before the assert.
        shadowOf(Looper.getMainLooper()).idle();
        // Fails with "timed out" when the condition never held.
        assertTrue("timed out", condition.isMet());
    }

    /**
     * Uses at least, not equal, so a later extra entry does not make the wait fail.
     */
    static void awaitSize(final List<?> list, final int size) {
        await(new Condition() {
            @Override
            public boolean isMet() {
                return list.size() >= size;
            }
        });
    }

    /**
     * A Callback that keeps the most recent outcome. The callbacks may run on another thread, so
     * the outcome is kept in an AtomicReference that the polling thread can read safely.
     */
    static final class Result<T> extends Callback<T> {
        final AtomicReference<Object> outcome = new AtomicReference<>();

        @Override
        public void onSuccess(T result) {
            // A null result is stored as the string "success". Otherwise await, which waits for a
            // non-null value, could not tell a success with no data from no answer yet.
            outcome.set(result == null ? "success" : result);
        }

        @Override
        public void onError(Exception exception) {
            // Errors share the same slot as results, so callers cast whatever await returns.
            outcome.set(exception);
        }

        /**
         * Returns as soon as any outcome is set. Calling it again returns the same value without
         * waiting.
         */
        Object await() {
            SyncTasksTest.await(new Condition() {
                @Override
                public boolean isMet() {
                    return outcome.get() != null;
                }
            });
            return outcome.get();
        }
    }

    @Test
    public void customersAreSearchedPutAndFetchedWhenMissing() {
        Result<Object> search = new Result<>();
        run(new CustomerSearchTask(CustomerSearchTask.prepareParams("Lovelace", CustomerSearchTask.SearchFilter.Name), search));
        // A name search with no result object reports null, which Result stores as "success". The
        // matches are saved in the local table.
        assertEquals("success", search.await());
        DBCustomer ada = new Select().from(DBCustomer.class).where("lastName = ?", "Lovelace").executeSingle();
        // The seeded customer Lovelace is stored under server id 1.
        assertEquals(Integer.valueOf(1), ada.id);

        DBCustomer grace = new DBCustomer();
        grace.firstName = "Grace";
        grace.lastName = "Hopper";
        grace.markAsInserted();
        grace.saveWithoutRelations();
        assertEquals(WebTask.TaskState.FINISHED, run(new CustomersPutTask()));
        // Looked up by mobileId, because the put gives the row its server id.
        grace = DBCustomer.findByMobileId(DBCustomer.class, grace.mobileId);
        // After a successful put the row counts as synced and no longer carries the inserted mark.
        assertTrue(grace.isSynced());
        assertFalse(grace.isInserted);

        grace.cellPhone = "5185550199";
        // Marked as updated, so SingleCustomerPutTask sends the change for this one customer.
        grace.markAsUpdated();
        grace.saveWithoutRelations();
        final AtomicReference<Boolean> single = new AtomicReference<>();
        run(new SingleCustomerPutTask(grace, new SingleCustomerPutTask.OnFinishListener() {
            @Override
            public void onCustomerSyncFinish(boolean isSuccess, String messageKey) {
                single.set(isSuccess);
            }
        }));
        // single stays null when the listener never fires, so this also shows the callback came.
        assertEquals(Boolean.TRUE, single.get());
        Result<Object> exact = new Result<>();
        run(new CustomerSearchTask(CustomerSearchTask.prepareParams("5185550199", CustomerSearchTask.SearchFilter.Phone), exact));
        exact.await();
        // The phone search finds the row just updated. Its lastName still reads Hopper after the
        // merge.
        assertEquals("Hopper", DBCustomer.findById(DBCustomer.class, grace.id).lastName);

        ada.delete();
        // A mutable list is passed in, holding just the id of the customer deleted on the line
        // above.
        MissingCustomersTask missing = new MissingCustomersTask(new ArrayList<>(Collections.singletonList(1)));
        assertEquals(WebTask.TaskState.FINISHED, run(missing));
        assertEquals("Ada", DBCustomer.findById(DBCustomer.class, 1).firstName);
        BookingSpecialGetTask bookings = new BookingSpecialGetTask(Arrays.asList(1));
        assertEquals(WebTask.TaskState.FINISHED, run(bookings));
        // Booking 1 comes back tied to customer 2, even though it was requested by id 1.
        assertEquals(Integer.valueOf(2), DBBooking.findById(DBBooking.class, 1).customerId);
    }

    @Test
    public void houseAccountBonusLevelUpAndTokens() {
        final List<Object[]> accounts = new ArrayList<>();
        HouseAccountTask.HouseAccountCompletionListener listener = new HouseAccountTask.HouseAccountCompletionListener() {
            @Override
            public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage,
                                                       HouseAccountTask.HouseAccountResponse response) {
                // Each entry holds three items: whether it succeeded, the error message and the
                // response. Later lines read them by index.
                accounts.add(new Object[]{success, errorMessage, response});
            }
        };
        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        info.operation = HouseAccountTask.AccountOperation.Get.getValue();
        info.accountCellPhone = "5185550111";
        info.accountPin = "1234";
        new HouseAccountTask(info, listener).execute();
        // Both tasks share info. This wait must finish before the PIN changes, or the first
        // request could go out with the wrong PIN.
        awaitSize(accounts, 1);
        // The PIN 9999 does not match the account, so the second call fails with a wrong-PIN
        // message.
        info.accountPin = "9999";
        new HouseAccountTask(info, listener).execute();
        awaitSize(accounts, 2);
        HouseAccountTask.HouseAccountResponse account = (HouseAccountTask.HouseAccountResponse) accounts.get(0)[2];
        assertEquals(10.0, account.houseAccount.remainingAmount, 0.001);
        assertEquals("Ada", account.customer.firstName);
        assertEquals(Boolean.FALSE, accounts.get(1)[0]);
        assertTrue(String.valueOf(accounts.get(1)[1]), String.valueOf(accounts.get(1)[1]).contains("wrong PIN"));

        Result<CustomerInfo.LoyaltyInfo> bonus = new Result<>();
        new GetBonusAmountTask(1, DBCustomer.BonusType.Loyalty, bonus).execute();
        assertNotNull(bonus.await());
        // The second await returns the outcome already stored and does not wait again.
        assertEquals(25.0, ((CustomerInfo.LoyaltyInfo) bonus.await()).availableAmount, 0.001);

        final List<LevelUpPaymentTask.LevelUpResponse> levelUp = new ArrayList<>();
        // An empty order is enough. The amount checked below is the one the response returns.
        DBOrder order = DBOrder.createEmptyOrder();
        new LevelUpPaymentTask("LU02000TESTQR", 12.5, order, new LevelUpPaymentTask.LevelUpPaymentCompletionListener() {
            @Override
            public void onLevelUpPaymentCompleted(LevelUpPaymentTask task, boolean isSuccess, String errorMessage,
                                                  LevelUpPaymentTask.LevelUpResponse result) {
                levelUp.add(result);
            }
        }).execute();
        awaitSize(levelUp, 1);
        // The response total equals the amount requested, 12.5.
        assertEquals(12.5, levelUp.get(0).totalAmount, 0.001);

        DBCreditCardToken token = new DBCreditCardToken();
        token.customerId = 1;
        token.token = "tok_visa";
        token.maskedCard = "************1111";
        token.markAsInserted();
        // A token marked as inserted is picked up by CreditCardTokenPutTask.
        token.saveWithoutRelations();
        assertEquals(WebTask.TaskState.FINISHED, run(new CreditCardTokenPutTask()));
        // After the put, the local row can no longer be found by its mobileId.
        assertNull(DBCreditCardToken.findByMobileId(DBCreditCardToken.class, token.mobileId));
    }

    @Test
    public void registerChecksGoThroughTheService() {
        assertEquals(WebTask.TaskState.FINISHED, run(new ValidateDeviceTask()));

        final List<Object> outcomes = new ArrayList<>();
        DBDiscount discount = new DBDiscount();
        // The discount may be used 1 time per customer. A quantity of 1 in the cart passes, and 2
        // is refused as used up.
        discount.id = 7;
        discount.discountLimitationType = DBDiscount.LimitationType.NTimesPerCustomer.getValue();
        discount.discountLimitation = 1;
        DBCustomer customer = DBCustomer.findById(DBCustomer.class, 1);
        // Customer 1 may be missing locally in this test. An unsaved object with id 1 is built so
        // the request still names that customer.
        if (customer == null) {
            customer = new DBCustomer();
            customer.id = 1;
        }
        ValidateDiscountsTask.ValidateDiscountsCompletionListener discounts = new ValidateDiscountsTask.ValidateDiscountsCompletionListener() {
            @Override
            public void onValidateDiscountCompleted(boolean success, String errorMessage) {
                outcomes.add(success ? "ok" : errorMessage);
            }
        };
        HashMap<DBDiscount, Integer> cart = new HashMap<>();
        cart.put(discount, 1);
        new ValidateDiscountsTask(cart, customer, discounts).execute();
        awaitSize(outcomes, 1);
        // The same map is changed only after the first result arrives, so each task sends the
        // quantity it was meant to check.
        cart.put(discount, 2);
        new ValidateDiscountsTask(cart, customer, discounts).execute();
        awaitSize(outcomes, 2);
        assertEquals("ok", outcomes.get(0));
        assertTrue(String.valueOf(outcomes.get(1)), String.valueOf(outcomes.get(1)).contains("used up"));

        Result<List<GetAvailableDeliveryDatesTask.DeliveryDate>> dates = new Result<>();
        Map<String, Object> orderMap = DBOrder.createEmptyOrder().toMapRepresentation();
        new GetAvailableDeliveryDatesTask(orderMap, dates).execute();
        List<?> days = (List<?>) dates.await();
        // The service offers 3 delivery days, and the first of them has 3 times.
        assertEquals(3, days.size());
        assertEquals(3, ((GetAvailableDeliveryDatesTask.DeliveryDate) days.get(0)).times.size());

        UpdateCheckInTask.UpdateCheckInRequest request = new UpdateCheckInTask.UpdateCheckInRequest();
        request.customers = new ArrayList<>(Collections.singletonList(new UpdateCheckInTask.UpdateCheckInEntry()));
        // A single check-in entry for tee time 5.
        request.customers.get(0).teeTimeId = 5;
        new UpdateCheckInTask(request, new UpdateCheckInTask.UpdateCheckInCompletionListener() {
            @Override
            public void onUpdateCheckInCompleted(boolean success, String errorMessage) {
                outcomes.add(success);
            }
        }).execute();
        awaitSize(outcomes, 3);
        // Cassette 3 of a bill dispenser.
        new ReplaceCashMachineCassetteTask(3, ReplaceCashMachineCassetteTask.CashMachineType.BillDispenser,
                new ReplaceCashMachineCassetteTask.ReplaceCashMachineCassetteCompletionListener() {
                    @Override
                    public void onReplaceCashMachineCassetteCompleted(ReplaceCashMachineCassetteTask task, boolean success, String errorMessage) {
                        outcomes.add(success);
                    }
                }).execute();
        awaitSize(outcomes, 4);
        // Position 1 is compared with itself, so this checks the size of 4 and the values at
        // positions 0, 2 and 3. The text of the refusal was checked earlier.
        assertEquals(Arrays.<Object>asList("ok", outcomes.get(1), true, true), outcomes);
    }
}
