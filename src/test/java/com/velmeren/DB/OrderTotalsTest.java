/*
 * Builds a small catalogue before each test and checks the subtotal, tax, discount and total that
 * DBOrder computes. The catalogue holds two percentage taxes grouped in one category, a fixed
 * default tax, and a shampoo in that category. Each order comes from orderOf, which adds one item
 * and calls prepareTotals. The getters read what that call computed, so a discount applied
 * afterwards needs a second prepareTotals.
 */
package com.velmeren.DB;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTax;
import com.velmeren.DB.Models.DBTaxCategory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

/** Order totals as the register builds them: items added to the order, taxed by their category, discounted. */
@RunWith(RobolectricTestRunner.class)
public class OrderTotalsTest {
    private DBProductService mShampoo;

    @Before
    public void catalog() {
        tax(1, 4.0, true);
        tax(2, 4.25, true);
        // Tax 3 is a fixed amount rather than a percentage, and it is the only tax that tax()
        // marks as default.
        tax(3, 0.10, false);
        DBTaxCategory category = new DBTaxCategory();
        category.id = 1;
        // Products in this category, such as the shampoo, pay both 4% and 4.25%, 8.25% in all.
        category.taxIds = "1, 2";
        category.saveWithoutRelations();
        mShampoo = new DBProductService();
        mShampoo.id = 1;
        mShampoo.name = "Shampoo";
        mShampoo.price = 12.99;
        mShampoo.taxCategoryId = 1;
        mShampoo.saveWithoutRelations();
    }

    private static void tax(int id, double rate, boolean isPercentage) {
        DBTax tax = new DBTax();
        tax.id = id;
        tax.rate = rate;
        tax.isTaxPercentage = isPercentage;
        tax.isActive = true;
        tax.isDefault = id == 3;
        tax.saveWithoutRelations();
    }

    private static DBDiscount discount(DBDiscount.AmountType type, double amount) {
        DBDiscount discount = new DBDiscount();
        // The id reuses the amount type's value; every discount made here applies to the subtotal
        // and is offered on the register.
        discount.id = type.getValue();
        discount.amount = amount;
        discount.amountType = type.getValue();
        discount.discountType = DBDiscount.Type.Subtotal.getValue();
        discount.availableOnRegister = true;
        discount.saveWithoutRelations();
        return discount;
    }

    private DBOrder orderOf(DBProductService product, double quantity) throws Exception {
        DBOrder order = DBOrder.createEmptyOrder();
        // The quantity goes into the item, and the price comes from the product set on the next
        // line, so 3 shampoos give 3 x 12.99.
        DBOrderItem item = new DBOrderItem(quantity);
        item.setProductService(product);
        order.addItem(item);
        order.prepareTotals();
        return order;
    }

    @Test
    public void itemsAreTaxedByTheirCategoryAndRoundedToCents() throws Exception {
        DBOrder order = orderOf(mShampoo, 3);
        // 3 x 12.99 = 38.97.
        assertEquals(38.97, order.getSubTotalExclTax(), 0.001);
        // 38.97 x 4% = 1.5588 and x 4.25% = 1.656225: 3.215025, rounded once to 3.22
        assertEquals(3.22, order.getTaxAmount(), 0.001);
        // 38.97 + 3.22 = 42.19.
        assertEquals(42.19, order.getTotal(), 0.001);

        // An uncategorised product takes the default tax, a fixed amount per unit
        DBProductService comb = new DBProductService();
        comb.id = 2;
        comb.price = 2.50;
        comb.saveWithoutRelations();
        DBOrder second = orderOf(comb, 4);
        // 4 units x 0.10 fixed tax gives 0.40, and 10.40 is the 10.00 subtotal plus that tax.
        assertEquals(0.40, second.getTaxAmount(), 0.001);
        assertEquals(10.40, second.getTotal(), 0.001);
    }

    @Test
    public void discountsComeOffBeforeTax() throws Exception {
        DBOrder order = orderOf(mShampoo, 3);
        order.applyDiscounts(Collections.singletonList(discount(DBDiscount.AmountType.Percentage, 10)));
        // Totals are recomputed here so that the discount counts.
        order.prepareTotals();
        // 10% of 38.97 is 3.897, which is kept as 3.90.
        assertEquals(3.90, order.getDiscount(), 0.001);
        // (38.97 - 3.897) x 8.25% = 2.8935...
        assertEquals(2.89, order.getTaxAmount(), 0.001);
        // The expected total is built from the rounded discount and tax: 38.97 - 3.90 + 2.89 =
        // 37.96.
        assertEquals(Math.round((38.97 - 3.90 + 2.89) * 100) / 100.0, order.getTotal(), 0.001);

        DBOrder other = orderOf(mShampoo, 1);
        other.applyDiscounts(Collections.singletonList(discount(DBDiscount.AmountType.Amount, 5)));
        other.prepareTotals();
        // A fixed 5 comes off the 12.99 subtotal, leaving 7.99 to be taxed.
        assertEquals(5.00, other.getDiscount(), 0.001);
        // 7.99 x 8.25% = 0.659175, rounded to 0.66.
        assertEquals(0.66, other.getTaxAmount(), 0.001);
        // 7.99 + 0.66 = 8.65.
        assertEquals(8.65, other.getTotal(), 0.001);
    }
}
