/*
 * Shows the order items as a multi-choice dialog and reports the checked ones with how many times
 * the discount applies to each. An item starts checked when its given count is above zero. The
 * checked flags live in one array shared by the click handlers. On OK each checked item gets at
 * least one application, capped by the maximum quantity when that is zero or more.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the order items a discount goes to. Each item carries how many times the discount is
 * applied to it; a maximum quantity of 1 (or 0 when stacking is off and one is in use) allows
 * only a single application per item, -1 allows any number.
 */
public class OrderItemsPopup extends ICDialogFragment {
    public interface EventListener {
        void onItemsSelected(Map<DBOrderItem, Integer> selectedOrderItems);
    }

    /**
     * A linked map keeps insertion order, so dialog row i matches items.get(i).
     */
    private Map<DBOrderItem, Integer> mOrderItems = new LinkedHashMap<>();
    private EventListener mEventListener;
    private int mMaxQuantity = -1;

    public void setOrderItems(Map<DBOrderItem, Integer> orderItems) {
        // Copied, so the caller's map is untouched; the map passed in must not be null.
        mOrderItems = new LinkedHashMap<>(orderItems);
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void setMaxQuantity(int maxQuantity) {
        mMaxQuantity = maxQuantity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<DBOrderItem> items = new ArrayList<>(mOrderItems.keySet());
        String[] titles = new String[items.size()];
        final boolean[] checked = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++) {
            DBOrderItem item = items.get(i);
            titles[i] = item.name;
            // The count given for the item also decides whether it starts checked.
            checked[i] = mOrderItems.get(item) > 0;
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.register_select_items_for_discount)
                .setMultiChoiceItems(titles, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // The same array was given to the builder, so the toggles are read back on
                        // OK; Cancel simply drops them.
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.app_general_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener, OK just closes the dialog.
                        if (mEventListener == null) {
                            return;
                        }

                        Map<DBOrderItem, Integer> selected = new LinkedHashMap<>();
                        for (int i = 0; i < items.size(); i++) {
                            if (!checked[i]) {
                                continue;
                            }
                            // An item given a count of 0 that the user checks becomes 1, while a
                            // count of 3 stays 3 before the cap.
                            int quantity = Math.max(1, mOrderItems.get(items.get(i)));
                            if (mMaxQuantity >= 0) {
                                // A cap of 0 is raised to 1, so a checked item always gets one
                                // application. A count of 3 with a maximum of 0 or 1 becomes 1;
                                // with a maximum of -1 no cap applies.
                                quantity = Math.min(quantity, Math.max(1, mMaxQuantity));
                            }
                            selected.put(items.get(i), quantity);
                        }
                        mEventListener.onItemsSelected(selected);
                    }
                })
                .setNegativeButton(R.string.app_general_cancel, null)
                .create();
    }
}
