package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.app.Fragment;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.AppTestBase;
import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UserSession;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The register with its drawer open and an order for Ada; Charge and the payment method list. */
public abstract class RegisterTestBase extends AppTestBase {

    protected RegisterFragment register() {
        return (RegisterFragment) moduleFragment();
    }

    /** Logs in and opens the drawer. */
    protected void openRegister() {
        logInAndSync();
        DBCashRegister drawer = new DBCashRegister();
        drawer.companyId = UserSession.getInstance().getCurrentCompanyId();
        drawer.employeeId = 1;
        drawer.openDateTime = new java.sql.Date(System.currentTimeMillis());
        drawer.startUpCash = 100;
        drawer.saveWithoutRelations();
    }

    /** Puts a product ($12 shampoo, $30 haircut; 8% tax) on the register's order. */
    protected void addProduct(int productId) {
        DBProductService product = new Select().from(DBProductService.class).where("id = ?", productId).executeSingle();
        register().processInfoForPage(Collections.<String, Object>singletonMap("productToBuy", product));
        idle();
    }

    /** A shampoo for Ada, first in the register's customer list. */
    protected DBOrder startOrder() {
        addProduct(1);
        ListView customers = view(R.id.register_customers_placeholder).findViewById(R.id.listView);
        customers.performItemClick(customers.getChildAt(0), 0, customers.getItemIdAtPosition(0));
        idle();
        return register().getOrder();
    }

    /** Presses Charge once the customer's data (her rewards balance) are loaded. */
    protected void clickCharge() {
        waitUntil(() -> !register().getShoppingCartFragment().hasPendingDataLoadingRequests(), 20);
        click(R.id.charge_button);
    }

    /** Picks the tender in the register's list of payment methods. */
    protected void pay(String methodName) {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null, 20);
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
            if (methodName.equals(names.get(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("No payment method " + methodName + " in " + names);
    }

    protected static DBOrder reload(DBOrder order) {
        return new Select().from(DBOrder.class).where("mobileId = ?", order.mobileId).executeSingle();
    }

    /** The button in a page's navigation bar (its left or right container). */
    protected static void clickNavigationButton(Fragment page, int containerId) {
        ((android.view.ViewGroup) page.getView().findViewById(containerId)).getChildAt(0).performClick();
    }
}
