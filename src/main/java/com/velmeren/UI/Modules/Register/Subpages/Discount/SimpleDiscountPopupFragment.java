/*
 * Hosts the manual discount page in a popup. show sets the discounts, the discount-popup listener
 * and a dismiss listener, and onCreateView passes only the system discounts among them to the
 * embedded SimpleDiscountFragment. Done hands the page's discounts to onDiscountsSelected with no
 * item discounts, and the page's change events are forwarded to the same listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup with the manual discount page; Done hands the entered discount to the listener.
 */
public class SimpleDiscountPopupFragment extends PopupFragment implements SimpleDiscountFragment.EventListener {
    private final SimpleDiscountFragment mSimpleDiscountFragment = new SimpleDiscountFragment();
    private DiscountPopupFragment.EventListener mEventListener;
    private DialogInterface.OnDismissListener mOnDismissListener;
    /**
     * Must be set before the view is created; show assigns the caller's list as it is.
     */
    private List<DBDiscount> mDiscounts = new ArrayList<>();

    public static void show(FragmentManager fragmentManager, List<DBDiscount> discounts,
                            DiscountPopupFragment.EventListener eventListener,
                            DialogInterface.OnDismissListener onDismissListener) {
        SimpleDiscountPopupFragment popup = new SimpleDiscountPopupFragment();
        // The fields are set directly before show, so they are in place when onCreateView runs.
        popup.mDiscounts = discounts;
        popup.mEventListener = eventListener;
        popup.mOnDismissListener = onDismissListener;
        popup.show(fragmentManager, SimpleDiscountPopupFragment.class.getSimpleName());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_simple_discount_popup, container, false);

        // Only system discounts reach the page: of three discounts where only one is a system
        // discount, only that one is passed on.
        List<DBDiscount> systemDiscounts = new ArrayList<>();
        for (DBDiscount discount : mDiscounts) {
            if (discount.isSystemDiscount()) {
                systemDiscounts.add(discount);
            }
        }
        mSimpleDiscountFragment.setDiscounts(systemDiscounts);
        mSimpleDiscountFragment.setListener(this);
        getChildFragmentManager().beginTransaction().replace(R.id.simple_discount_container, mSimpleDiscountFragment).commit();

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<DBDiscount> discounts = mSimpleDiscountFragment.getDiscounts();
                // A null or empty result sends nothing, yet the popup is still dismissed, so Done
                // then acts like Cancel.
                if (mEventListener != null && discounts != null && !discounts.isEmpty()) {
                    // The null item map means these discounts are not tied to order items.
                    mEventListener.onDiscountsSelected(discounts, null);
                }
                dismiss();
            }
        });
        view.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDiscountsChanged(boolean isChanged) {
        if (mEventListener != null) {
            mEventListener.onDiscountsChanged(isChanged);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The extra listener runs after the base dismissal, whichever way the popup closes: Done,
        // Cancel or otherwise.
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }
}
