/*
 * Checks how sync tasks react when the service refuses them. Each test starts a local WebService
 * from seed.json, points WEBSERVICE_ENDPOINT_URL at it and logs in through SyncTasksTest.logIn.
 * One test sends a task with an expired session key. Another sends tasks to a raw HttpServer that
 * refuses every request. The third runs a customers get twice to see that the second get fetches
 * only what changed since the stored table version. Teardown stops the shared SyncManager before
 * the service, so that no scenario left running can reach a server that has gone.
 */
package com.velmeren.Syncronization;

import com.activeandroid.query.Select;
import com.sun.net.httpserver.HttpServer;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.CustomersPutTask;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.DBTableVersion;
import com.velmeren.isskit.Synchronization.StandardGetTask;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.Synchronization.SyncScenario;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** How sync meets the service's refusals: session errors, rejected puts, and gets that merge newer versions. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SyncErrorsTest {
    /**
     * Built anew for each test by logIn and stopped in stop.
     */
    private WebService mWebService;

    @Before
    public void logIn() throws Exception {
        // Port 0 is passed in and the real port is read back with getPort on the next line, so
        // tests do not fight over a fixed port.
        mWebService = WebService.start(0, Paths.get("stubs/webservice/seed.json"));
        Settings.putString("WEBSERVICE_ENDPOINT_URL", "http://127.0.0.1:" + mWebService.getPort());
        // Needs the endpoint setting from the line above, because the login task reads it to find
        // the server.
        SyncTasksTest.logIn(mWebService);
    }

    @After
    public void stop() {
        // The SyncManager is one shared instance. A test can leave it paused or still running a
        // scenario, so it is stopped here before the next test queues work.
        SyncManager.getInstance().stop();
        mWebService.stop();
    }

    /**
     * Wraps one task in its own scenario, which is how SyncManager accepts work.
     */
    private static SyncScenario scenarioOf(WebTask task) {
        SyncScenario scenario = new SyncScenario();
        scenario.addTask(task);
        return scenario;
    }

    @Test
    public void expiredSessionPausesTheSyncAndTellsTheUser() {
        // Replaces the session opened in logIn with a key that the service rejects, so the next
        // request comes back Unauthorized.
        UserSession.getInstance().open("expired-key");
        SyncTasksTest.Result<Object> result = new SyncTasksTest.Result<>();
        CustomerSearchTask task = new CustomerSearchTask(CustomerSearchTask.prepareParams("Ada", CustomerSearchTask.SearchFilter.All), result);
        SyncManager.getInstance().addSyncScenario(scenarioOf(task));

        // The task reports an error, so Result holds an Exception. A success would fail this cast
        // with a ClassCastException.
        Exception error = (Exception) result.await();
        assertTrue(error.getMessage(), error.getMessage().contains("session has expired"));
        assertEquals(ICJsonTask.ResponseStatus.Unauthorized, task.getResponseStatus());
        // An unauthorized reply halts the whole queue instead of failing just this task.
        assertEquals(SyncManager.State.PAUSED, SyncManager.getInstance().getState());
    }

    @Test
    public void rejectedPutKeepsTheCustomerForUploadAndReportsTheReasons() throws Exception {
        // A service that refuses every request with a validation error (statusCode 20) and its reasons
        HttpServer refusing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same refusal, so both the customer put and the house-account call
        // below receive it.
        refusing.createContext("/", exchange -> {
            byte[] body = "{\"isSuccess\":false,\"statusCode\":20,\"message\":\"Customer refused\",\"data\":[\"Email is taken\"]}"
                    .getBytes(StandardCharsets.UTF_8);
            // The HTTP status is 200. The refusal is carried only in the JSON body's isSuccess and
            // statusCode.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        refusing.start();
        try {
            // Overrides the endpoint set in logIn. The session key from that login is still sent
            // to this server.
            Settings.putString("WEBSERVICE_ENDPOINT_URL", "http://127.0.0.1:" + refusing.getAddress().getPort());
            DBCustomer customer = new DBCustomer();
            customer.firstName = "Grace";
            customer.email = "ada@example.com";
            // Marks the row as new and not yet uploaded, so CustomersPutTask selects it.
            customer.markAsInserted();
            customer.saveWithoutRelations();

            CustomersPutTask put = new CustomersPutTask();
            SyncManager.getInstance().addSyncScenario(scenarioOf(put));
            // The put runs inside the SyncManager scenario, so await polls its state instead of
            // calling run.
            SyncTasksTest.await(put);
            assertEquals(WebTask.TaskState.FAILED, put.getState());
            assertEquals(SyncManager.State.PAUSED, SyncManager.getInstance().getState());
            // Reloaded by mobileId, because the server never gave the row an id.
            customer = DBCustomer.findByMobileId(DBCustomer.class, customer.mobileId);
            // The row is still marked as inserted and its id is still null. The next put will
            // retry it.
            assertTrue(customer.isInserted);
            assertEquals(null, customer.id);

            // The listener runs on the main looper. awaitSize polls this list until the callback
            // has added its entry.
            final List<String> messages = new ArrayList<>();
            HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
            info.operation = HouseAccountTask.AccountOperation.Get.getValue();
            new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
                @Override
                public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage,
                                                           HouseAccountTask.HouseAccountResponse response) {
                    messages.add(success + " " + errorMessage);
                }
            }).execute();
            SyncTasksTest.awaitSize(messages, 1);
            // The message is built as "Server error: " followed by the body's message, a newline,
            // and the entry from the data array.
            assertEquals("false Server error: Customer refused\nEmail is taken", messages.get(0));
        } finally {
            // Runs even when an assertion fails, so the socket is not left open.
            refusing.stop(0);
        }
    }

    @Test
    public void getAsksForChangesSinceItsVersionAndMergesThem() {
        // The first get has no stored version yet, so it receives all 3 seeded customers.
        StandardGetTask first = new StandardGetTask("v1/customers", null, DBCustomer.class);
        assertEquals(WebTask.TaskState.FINISHED, SyncTasksTest.run(first));
        assertEquals(3, first.getObjectsReceivedCount());
        // This is the table version recorded by the first get. The second get asks only for
        // changes made after it.
        Long version = DBTableVersion.getVersionForEntity(DBCustomer.class);

        // Another register sets Ada's house-account PIN: the server's copy of Ada changes
        final List<Boolean> done = new ArrayList<>();
        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        // UpdatePin on the server copy of the customer with cell phone 5185550111. The PIN changes
        // from 1234 to 4321.
        info.operation = HouseAccountTask.AccountOperation.UpdatePin.getValue();
        info.accountCellPhone = "5185550111";
        info.accountPin = "1234";
        info.newPin = "4321";
        new HouseAccountTask(info, new HouseAccountTask.HouseAccountCompletionListener() {
            @Override
            public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage,
                                                       HouseAccountTask.HouseAccountResponse response) {
                done.add(success);
            }
        }).execute();
        // Waits for the update to finish, so that the server copy has changed before the second
        // get starts.
        SyncTasksTest.awaitSize(done, 1);
        // Removes customer 1 locally. Only its changed server copy can bring it back.
        new com.activeandroid.query.Delete().from(DBCustomer.class).where("id = 1").execute();
        DBCustomer alan = DBCustomer.findById(DBCustomer.class, 2);
        alan.lastName = "Local edit";
        // Customer 2 is edited locally only. The server copy stays the same, so the second get
        // must not overwrite it.
        alan.saveWithoutRelations();

        StandardGetTask second = new StandardGetTask("v1/customers", null, DBCustomer.class);
        assertEquals(WebTask.TaskState.FINISHED, SyncTasksTest.run(second));
        // Only customer 1 comes back, because it is the one row changed on the server since the
        // version. Its return brings the local count back to 3.
        assertEquals(1, second.getObjectsReceivedCount());
        assertEquals(Integer.valueOf(1), second.getObtainedEntitiesIds().get(0));
        assertTrue(DBTableVersion.getVersionForEntity(DBCustomer.class) > version);
        assertEquals(3, new Select().from(DBCustomer.class).count());
        // The local edit survives, because customer 2 was not part of the changes the second get
        // received.
        assertEquals("Local edit", DBCustomer.findById(DBCustomer.class, 2).lastName);
    }
}
