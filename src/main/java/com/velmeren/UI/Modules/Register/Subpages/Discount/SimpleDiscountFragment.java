/*
 * Shows a discount form item driven by its own embedded numpad, and reports to the listener
 * whether the discounts differ from the ones last loaded. Each numpad edit replaces the form's
 * value with a single discount whose amount is the typed number, and flags the fragment as
 * changed. setDiscounts stores a list and clears the flag; the list reaches the form right away if
 * the view exists, or later from onViewCreated. The reported change state merges this fragment's
 * flag with the form item's own change tracking.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SimpleDiscountFragment extends ICFragment implements NumpadFragment.EventListener {
    private DiscountFormItem mDiscountFormItem;
    private NumpadFragment mNumpadFragment;
    /**
     * Set to true by numpad input and reset to false by setDiscounts.
     */
    private boolean mIsDiscountsChanged = false;

    private List<DBDiscount> mDiscounts = new ArrayList<>();

    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsChanged(boolean isChanged);
    }

    public boolean isDiscountsChanged() {
        return mIsDiscountsChanged;
    }

    /**
     * The listener gets isChanged, or the form item's own change state unless ignoreItemChange is
     * set. For example, setDiscounts passes (false, true), so the listener gets false whatever the
     * form item reports.
     */
    private void onDiscountsChanged(boolean isChanged, boolean ignoreItemChange) {
        mIsDiscountsChanged = isChanged;
        if (getListener() != null) {
            getListener().onDiscountsChanged(isChanged || (!ignoreItemChange && mDiscountFormItem.isDiscountsChanged()));
        }
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    public List<DBDiscount> getDiscounts() {
        // mDiscountFormItem is only assigned in onCreateView, so null is returned while there is
        // no view instead of reading a stale or missing item.
        if (getView() == null) {
            return null;
        }

        return (List<DBDiscount>) mDiscountFormItem.getValue();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_discount, container, false);

        mDiscountFormItem = view.findViewById(R.id.discountItem);
        mDiscountFormItem.setShowSimpleDiscount(true);
        mDiscountFormItem.setFragmentManager(getChildFragmentManager());
        // The form item's own numpad is turned off because the numpad fragment below supplies the
        // input.
        mDiscountFormItem.getNumberInputFormItem().setShouldShowNumpad(false);

        mNumpadFragment = new NumpadFragment(R.layout.fragment_numpad_simple_discount);
        mNumpadFragment.setShowEnterButton(false);
        mNumpadFragment.setShowPlusMinusButton(false);
        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();
        mNumpadFragment.setListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        // do nothing
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {
        if (getView() == null) {
            return;
        }

        // An existing simple discount is reused so its other fields survive, and only its amount
        // is overwritten.
        DBDiscount discount = mDiscountFormItem.getSimpleDiscount();
        if (discount == null) {
            discount = new DBDiscount();
        }

        discount.amount = newValue.doubleValue();

        // The form's value becomes an immutable one-element list, so any other discounts loaded
        // through setDiscounts leave the form value here.
        mDiscountFormItem.setValue(Collections.singletonList(discount));

        onDiscountsChanged(true, false);
    }

    public void setDiscounts(List<DBDiscount> discounts) {
        mDiscounts = discounts;

        // Does nothing before the view exists; onViewCreated then applies the stored list.
        invalidateView();

        onDiscountsChanged(false, true);
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        mDiscountFormItem.setValue(mDiscounts);
    }
}
