/*
 * Shows and edits a set of discounts either as a comma-joined list of names chosen in
 * DiscountPopupFragment or as one amount typed into an embedded NumberInputFormItem.
 * invalidateValue records a baseline copy of the loaded list. Both editing paths replace the whole
 * value with a new list through setValue, and isDiscountsChanged compares that value against the
 * baseline. invalidateView picks which of the two views is visible from mShowSimpleDiscount and
 * writes the simple amount back into the number field. setFragmentManager must be called before
 * the popup can open, and it is also handed to the number field.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Discount.DiscountPopupFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The discounts of an item: listed by name, picked in the discount popup, or, as a simple
 * discount, one amount typed in its number field. It knows whether they differ from the
 * discounts it was loaded with.
 */
public class DiscountFormItem extends TitleValueFormItem<List<DBDiscount>> {

    private TextView mValueTextView;
    private NumberInputFormItem mNumberInputFormItem;
    private FragmentManager mFragmentManager;
    private boolean mShowSimpleDiscount;
    /**
     * Baseline for isDiscountsChanged, set only by invalidateValue: a new list holding the same
     * discount objects as the loaded value.
     */
    private List<DBDiscount> mOriginalValue;
    private String mDiscountPopupTitle;

    public DiscountFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_discount;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mNumberInputFormItem = (NumberInputFormItem) findViewById(R.id.discount_amount_item);
        mNumberInputFormItem.setListener(new FormItem.SimpleListener() {
            @Override
            public void onFormItemValueChanged(FormItem formItem, Object data) {
                // Edits the result of clone() rather than the listed discount. mOriginalValue
                // shares its elements with the loaded list, so changing the amount in place would
                // change the baseline too, and the amount check in isDiscountsChanged would see no
                // difference. With no single discount, a new DBDiscount is started.
                DBDiscount discount = getSimpleDiscount();
                if (discount == null) {
                    discount = new DBDiscount();
                } else {
                    discount = discount.clone();
                }
                discount.amount = ((Number) data).doubleValue();
                // Any other discounts are dropped, because typing an amount always leaves exactly
                // one.
                List<DBDiscount> discounts = new ArrayList<>();
                discounts.add(discount);
                setValue(discounts);
            }
        });
        invalidateView();
    }

    public NumberInputFormItem getNumberInputFormItem() {
        return mNumberInputFormItem;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
        mNumberInputFormItem.setFragmentManager(fragmentManager);
    }

    public void setShowSimpleDiscount(boolean showSimpleDiscount) {
        mShowSimpleDiscount = showSimpleDiscount;
        invalidateView();
    }

    public void setDiscountPopupTitle(String discountPopupTitle) {
        mDiscountPopupTitle = discountPopupTitle;
    }

    /**
     * The one discount a simple discount consists of; null when there is none.
     */
    public DBDiscount getSimpleDiscount() {
        List<DBDiscount> discounts = getValue();
        return discounts == null || discounts.size() != 1 ? null : discounts.get(0);
    }

    @Override
    public void invalidateValue(List<DBDiscount> value) {
        // Copies the list so that later changes to the value list don't reach the baseline; null
        // stays null.
        mOriginalValue = value == null ? null : new ArrayList<>(value);
        super.invalidateValue(value);
    }

    /**
     * Null and empty count as the same. If either side is empty, the result is whether only one of
     * them is. Otherwise the lists differ when equals says so, or, with one discount on each side,
     * when the amounts differ; for example, baseline amount 5 and current amount 7 give true even
     * if equals matches the two.
     */
    public boolean isDiscountsChanged() {
        List<DBDiscount> value = getValue();
        boolean emptyNow = value == null || value.isEmpty();
        boolean emptyBefore = mOriginalValue == null || mOriginalValue.isEmpty();
        if (emptyNow || emptyBefore) return emptyNow != emptyBefore;
        return !Objects.equals(value, mOriginalValue)
                || value.size() == 1 && mOriginalValue.size() == 1 && value.get(0).amount != mOriginalValue.get(0).amount;
    }

    public void showDiscountPopup(DBOrder order, DBOrderItem orderItem) {
        // Does nothing without a fragment manager or when the item isn't editable.
        if (mFragmentManager == null || !isInEditableState()) return;

        // The popup gets its own copy of the selection, so changes inside it leave the current
        // value alone until onDiscountsSelected.
        ArrayList<DBDiscount> selected = getValue() == null ? new ArrayList<DBDiscount>() : new ArrayList<>(getValue());
        DiscountPopupFragment.show(mFragmentManager, selected, order, orderItem, null,
                DBOrderDiscount.AssignmentType.AssignedToItem, new DiscountPopupFragment.EventListener() {
                    @Override
                    public void onDiscountsSelected(List<DBDiscount> selectedDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItems) {
                        // A null selection is stored as an empty list, which isDiscountsChanged
                        // treats the same as null.
                        setValue(selectedDiscounts == null ? new ArrayList<DBDiscount>() : new ArrayList<>(selectedDiscounts));
                    }

                    @Override
                    public void onDiscountsChanged(boolean updateOnDismiss) {
                    }
                });
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // Calls that arrive before instanceInitialize has found the views stop here.
        if (mValueTextView == null) return;

        List<DBDiscount> discounts = getValue() == null ? new ArrayList<DBDiscount>() : getValue();
        mValueTextView.setText(ListHelper.join(discounts, ", ", new ListHelper.ItemDelegate<DBDiscount, Object>() {
            @Override
            public Object getItem(DBDiscount discount) {
                return discount.getName();
            }
        }));
        // Simple mode hides the name list and shows the number field instead, and the reverse
        // otherwise.
        mValueTextView.setVisibility(mShowSimpleDiscount ? GONE : VISIBLE);

        mNumberInputFormItem.setVisibility(mShowSimpleDiscount ? VISIBLE : GONE);
        DBDiscount simpleDiscount = getSimpleDiscount();
        // With no discount or with several, the field shows 0.0; for example, two selected
        // discounts show 0.0, not either amount.
        mNumberInputFormItem.invalidateValue(simpleDiscount == null ? 0.0 : simpleDiscount.amount);
        mNumberInputFormItem.setInEditableState(isInEditableState());
    }
}
