package com.velmeren.UI.Modules.Register;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** The register's order building and a sale, driven through its own screens after the owner logs in. */
public class RegisterJobsTest extends RegisterTestBase {

    private DBOrder order() {
        return register().getOrder();
    }

    private static void clickItem(AdapterView<?> list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** Taps the Products page's first category (Hair care) and its one product (Shampoo). */
    private void tapShampoo() {
        clickItem((AdapterView<?>) shown(view(R.id.inventory_container), R.id.twoWayView), 0);
        idle();
        AdapterView<?> items = (AdapterView<?>) shown(view(R.id.inventory_container), R.id.inventoryItemsGrid);
        assertEquals(1, items.getAdapter().getCount());
        clickItem(items, 0);
        idle();
    }

    @Test
    public void buildsAnOrderFromCategoriesSearchAndScanHoldsItThenSellsTheNext() {
        logInAndSync();

        // browse: the category's items, one tapped goes to the order
        tapShampoo();
        assertEquals("Shampoo", order().getItems().get(0).getProductService().name);
        assertEquals(1, ((AdapterView<?>) view(R.id.order_items_list_view)).getAdapter().getCount());
        assertEquals("$12.96", ((TextView) view(R.id.order_total_text_view)).getText().toString());

        // scanned: the code and Enter from the scanner add the item it names
        TextView search = (TextView) shown(view(R.id.inventory_container), R.id.searchEditText);
        search.setText("200001");
        search.onEditorAction(EditorInfo.IME_ACTION_UNSPECIFIED);
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
        assertEquals(2, order().getItems().size());

        // the cart's item, tapped, opens its attributes: quantity and price change the totals
        AdapterView<?> cart = view(R.id.order_items_list_view);
        int row = 0;
        while (!"Shampoo".equals(((DBOrderItem) cart.getItemAtPosition(row)).getProductService().name)) {
            row++;
        }
        DBOrderItem shampoo = (DBOrderItem) cart.getItemAtPosition(row);
        clickItem(cart, row);
        idle();
        QuantityFormItem quantity = view(R.id.product_quantity);
        quantity.setValue(2.0);
        PriceFormItem price = view(R.id.product_price);
        price.setValue(10.0);
        clickText(activity().getWindow().getDecorView(), "Save");
        assertEquals(2.0, shampoo.quantity, 0.001);
        assertEquals((20.0 + 30.0) * 1.08, order().total, 0.001);

        // hold: the order is kept and a new one starts (Orders resumes it: RegisterFromOrdersTest)
        DBOrder held = order();
        click(R.id.hold_button);
        assertTrue(held.isOnHold());
        assertNotSame(held, order());
        assertEquals(0, order().getItems().size());

        // sold: Charge opens the drawer (OK, Done), Cash pays; the Products page shows the categories again
        tapShampoo();
        DBOrder sold = order();
        clickCharge();
        doneButton(openDrawerFromPrompt()).performClick();
        idle();
        pay("Cash");
        assertTrue(reload(sold).isFinalized());

        // the next order: a customer picked keeps the products beside the cart, tapped as before
        pickAda();
        assertNotSame(sold, order());
        assertEquals("Ada", order().getCustomer().firstName);
        tapShampoo();
        assertEquals("Shampoo", order().getItems().get(0).getProductService().name);
    }
}
