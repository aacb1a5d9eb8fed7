package com.velmeren.UI.Modules.Register.Payments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.AppTestBase;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderEmailReceipt;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.Printer;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterFragment;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UserSession;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Register checkout: an order paid by the tenders the register offers, then its receipt. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterPaymentsTest extends AppTestBase {

    protected RegisterFragment register() {
        return (RegisterFragment) moduleFragment();
    }

    /** Logs in, opens the drawer and puts a shampoo ($12 + 8% tax) on the register's order. */
    protected DBOrder startOrder() {
        logInAndSync();
        DBCashRegister drawer = new DBCashRegister();
        drawer.companyId = UserSession.getInstance().getCurrentCompanyId();
        drawer.employeeId = 1;
        drawer.openDateTime = new java.sql.Date(System.currentTimeMillis());
        drawer.startUpCash = 100;
        drawer.saveWithoutRelations();
        DBProductService shampoo = new Select().from(DBProductService.class).where("id = 1").executeSingle();
        register().processInfoForPage(Collections.<String, Object>singletonMap("productToBuy", shampoo));
        idle();
        // the customer: Ada, first in the register's customer list
        ListView customers = view(R.id.register_customers_placeholder).findViewById(R.id.listView);
        customers.performItemClick(customers.getChildAt(0), 0, customers.getItemIdAtPosition(0));
        idle();
        DBOrder order = register().getOrder();
        assertEquals(1, order.getItems().size());
        assertEquals("Ada", order.getCustomer().firstName);
        return order;
    }

    /** Presses Charge and picks the tender by its name in the register's list of payment methods. */
    protected void charge(String methodName) {
        click(R.id.charge_button);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        if (list == null) ExploreTmpTest.dump(dialog.getWindow().getDecorView(), "DLG ");
        for (int i = 0; i < list.getCount(); i++) {
            if (methodName.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No payment method " + methodName);
    }

    protected DBOrder reload(DBOrder order) {
        return new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
    }

    @Test
    public void cashSaleEndsWithPrintedAndEmailedReceipt() throws Exception {
        DBOrder order = startOrder();
        charge("Cash");

        DBOrder saved = reload(order);
        assertTrue(saved.isFinalized());
        List<DBPayment> payments = saved.getPayments();
        assertEquals(1, payments.size());
        assertEquals(PaymentMethod.Type.Cash, payments.get(0).getPaymentType());
        assertEquals(12.96, payments.get(0).paymentAmount, 0.001);
        assertEquals(DBCashRegister.getActiveCashRegister().mobileId, saved.cashRegisterMobileId);
        assertTrue(register().getOrder() != order && register().getOrder().getItems().isEmpty());

        // the receipt: the ESC/POS printer on this machine is the default one, the order's details print to it
        try (ServerSocket printerSocket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            Settings.putString(Printer.DEFAULT_PRINTER_KEY, "127.0.0.1:" + printerSocket.getLocalPort());
            final AtomicReference<byte[]> printed = new AtomicReference<>();
            Thread reader = new Thread(() -> {
                // an ESC/POS printer: takes the job and answers each status request (ESC v) with "ready"
                try (Socket socket = printerSocket.accept(); InputStream in = socket.getInputStream()) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    for (int b, last = -1; (b = in.read()) != -1; last = b) {
                        bytes.write(b);
                        if (last == 0x1B && b == 0x76) {
                            socket.getOutputStream().write(0);
                        }
                    }
                    printed.set(bytes.toByteArray());
                } catch (Exception ignored) {
                    // the assertion below reports it
                }
            });
            reader.start();

            OrderDetailsDialog details = new OrderDetailsDialog();
            details.setOrder(saved);
            details.show(activity().getFragmentManager(), "orderDetails");
            idle();
            android.view.ViewGroup actions = details.getDialog().findViewById(R.id.navigation_right_container);
            actions.getChildAt(0).performClick();
            details.onMenuItemSelected(OrderDetailsDialog.OrderAction.PrintCustomerCopy.toString());
            waitUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return printed.get() != null;
                }
            }, 30);
            // the rendered receipt arrives as a bit image (ESC *)
            { byte[] d = printed.get(); StringBuilder sb = new StringBuilder("DBG len=" + d.length + " "); for (int i = 0; i < Math.min(80, d.length); i++) sb.append(String.format("%02x ", d[i])); System.out.println(sb); }
            assertTrue(new String(printed.get(), StandardCharsets.ISO_8859_1).contains("\u001B*"));

            details.onMenuItemSelected(OrderDetailsDialog.OrderAction.Email.toString());
            Dialog prompt = ShadowDialog.getLatestDialog();
            EditText email = findEditText(prompt.getWindow().getDecorView());
            email.setText("buyer@example.com");
            ((AlertDialog) prompt).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            DBOrderEmailReceipt receipt = new Select().from(DBOrderEmailReceipt.class).executeSingle();
            assertNotNull(receipt);
            assertEquals("buyer@example.com", receipt.toEmail);
            assertEquals(saved.mobileId, receipt.orderMobileId);
        }
    }

    private static EditText findEditText(android.view.View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
