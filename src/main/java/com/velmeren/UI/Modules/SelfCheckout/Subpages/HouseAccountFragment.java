/*
 * Builds order items that load an amount onto a house account, through one static factory. The
 * nested enum names three form modes.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class HouseAccountFragment extends ICFragment {
    public enum FormMode {
        CheckBalance,
        LoadMoney,
        CreateAccount
    }

    /** An order item that loads the amount onto the house account of the response. */
    public static DBOrderItem createHouseAccountItem(int amount, HouseAccountTask.HouseAccountResponse response) {
        DBOrderItem item = new DBOrderItem();

        // Takes the first non-deleted product flagged as a gift card; when there is none, the item
        // has no product but still gets its price and account.
        DBProductService giftCardProduct = new Select().from(DBProductService.class)
                .where("isDeleted = 0 AND isGiftCard = 1")
                .executeSingle();
        if (giftCardProduct != null) {
            item.setProductService(giftCardProduct);
        }

        // The amount becomes the price unchanged and response.houseAccount is passed as it is,
        // even when null; customer and name are only set when present.
        item.price = amount;
        item.setGiftCard(response.houseAccount);
        if (response.customer != null) {
            item.setCustomer(response.customer);
        }
        if (response.houseAccount != null && response.houseAccount.name != null) {
            item.name = response.houseAccount.name;
        }

        return item;
    }
}
