/*
 * Hosts the discount page in a popup and turns Done into a checked selection. show builds the
 * popup with the order, a copy of the picked discounts and the assignment level, and onCreateView
 * passes these to the embedded DiscountsFragment and registers as its listener. Done, or
 * applyDiscount from the page, reads the page's order and item discounts and runs
 * validateDiscounts. Only on success are they handed to onDiscountsSelected and the popup
 * dismissed; an error shows an alert and leaves the popup open. The pending check is held in
 * static state shared by all instances, so starting a new check silences the report of an earlier
 * one.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The discounts popup: the discount page for picking order and item discounts; Done checks the
 * picked discounts and hands them to the listener.
 */
public class DiscountPopupFragment extends PopupFragment implements DiscountsFragment.EventListener {
    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsSelected(List<DBDiscount> selectedDiscounts, Map<DBOrderItem, List<DBDiscount>> selectedItems);
        void onDiscountsChanged(boolean updateOnDismiss);
    }

    /**
     * Holds only the wrapper of the latest check; a result that arrives for any other wrapper is
     * dropped. It is static, so it covers checks started by callers outside any popup as well.
     */
    private static Callback<Void> sPendingValidationCallback;
    /**
     * Weak, so the stored manager does not keep a closed popup's activity reachable. It is set by
     * the most recently created popup view and may hand the helper null.
     */
    private static WeakReference<FragmentManager> sFragmentManager;

    private final DiscountsFragment mDiscountsFragment = new DiscountsFragment();
    private EventListener mListener;
    private DBOrder mOrder;
    private List<DBDiscount> mSelectedDiscounts = new ArrayList<>();
    private DBOrderDiscount.AssignmentType mAssignmentType = DBOrderDiscount.AssignmentType.AssignedToOrder;
    private boolean mDisableDiscountSelection;

    public static void show(FragmentManager fragmentManager, ArrayList<DBDiscount> selectedDiscounts, DBOrder order,
                            DBOrderItem orderItem, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts,
                            DBOrderDiscount.AssignmentType assignmentType, EventListener listener) {
        DiscountPopupFragment popup = new DiscountPopupFragment();
        popup.setOrder(order);
        popup.setSelectedDiscounts(selectedDiscounts);
        // Assigned directly because there is no setter; it has to be set before show so that
        // onCreateView passes it to the page.
        popup.mAssignmentType = assignmentType;
        popup.setListener(listener);
        popup.show(fragmentManager, DiscountPopupFragment.class.getName());
    }

    /**
     * Checks the discounts (applicability, permissions, limits) and reports once through the
     * callback, unless the check is stopped first.
     */
    public static void validateDiscounts(DBOrder order, DBCustomer customer, DBEmployee employee,
                                         List<DBDiscount> orderDiscounts, Map<DBOrderItem, List<DBDiscount>> itemsDiscounts,
                                         final Callback<Void> callback) {
        // Forgets any check already running, so only this call's callback can fire.
        stopDiscountsValidationTask();

        final Callback<Void> pendingCallback = new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Identity check: if a later check or stopDiscountsValidationTask has replaced or
                // cleared the pending wrapper, this result is stale and is ignored. Clearing it
                // before calling through means the caller hears at most once.
                if (sPendingValidationCallback == this) {
                    sPendingValidationCallback = null;
                    callback.onSuccess(result);
                }
            }

            @Override
            public void onError(Exception e) {
                if (sPendingValidationCallback == this) {
                    sPendingValidationCallback = null;
                    callback.onError(e);
                }
            }
        };
        // Stored before the helper starts, so a result delivered synchronously still matches the
        // pending wrapper.
        sPendingValidationCallback = pendingCallback;

        FragmentManager fragmentManager = sFragmentManager != null ? sFragmentManager.get() : null;
        DiscountPopupHelper.validateDiscounts(order, customer, employee, orderDiscounts, itemsDiscounts, pendingCallback, fragmentManager);
    }

    public static void stopDiscountsValidationTask() {
        if (sPendingValidationCallback != null) {
            sPendingValidationCallback = null;
            // The progress dialog is dismissed only when a check was pending.
            ICProgressDialog.dismiss();
        }
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setSelectedDiscounts(List<DBDiscount> selectedDiscounts) {
        // Copied, so later changes to the caller's list do not reach this popup; null becomes an
        // empty list.
        mSelectedDiscounts = selectedDiscounts != null ? new ArrayList<>(selectedDiscounts) : new ArrayList<DBDiscount>();
    }

    public void disableDiscountSelection() {
        mDisableDiscountSelection = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Recorded on every view creation, so static validation calls use the newest popup's
        // manager.
        sFragmentManager = new WeakReference<>(getFragmentManager());

        View view = inflater.inflate(R.layout.fragment_discount_popup, container, false);

        mDiscountsFragment.setDiscountLevel(mAssignmentType);
        mDiscountsFragment.setOrder(mOrder);
        mDiscountsFragment.setSelectedDiscounts(mSelectedDiscounts);
        mDiscountsFragment.setDisableDiscountSelection(mDisableDiscountSelection);
        mDiscountsFragment.setListener(this);
        // The page gets all its settings before it is attached.
        getChildFragmentManager().beginTransaction().replace(R.id.discounts_container, mDiscountsFragment).commit();

        view.findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneButtonPressed();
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

    private void onDoneButtonPressed() {
        final List<DBDiscount> discounts = mDiscountsFragment.getDiscounts();
        final Map<DBOrderItem, List<DBDiscount>> itemsDiscounts = mDiscountsFragment.getOrderItemsDiscounts();
        // A null order gives a null customer, and validation still runs.
        DBCustomer customer = mOrder != null ? mOrder.getCustomer() : null;

        validateDiscounts(mOrder, customer, DBEmployee.getCurrentUser(), discounts, itemsDiscounts, new Callback<Void>() {
            @Override
            public void onSuccess(Void result) {
                if (mListener != null) {
                    mListener.onDiscountsSelected(discounts, itemsDiscounts);
                }
                // Dismissed only on success; after an error the popup stays open so the selection
                // can be changed.
                dismiss();
            }

            @Override
            public void onError(Exception e) {
                // A null exception still shows the alert, with a null message.
                ICAlertDialog.error(e != null ? e.getMessage() : null);
            }
        });
    }

    @Override
    public void applyDiscount(DBDiscount discount) {
        // Works on a copy so the page's own list is not modified, and skips a discount already
        // present so it is not added twice.
        List<DBDiscount> discounts = new ArrayList<>(mDiscountsFragment.getDiscounts());
        if (!discounts.contains(discount)) {
            discounts.add(discount);
        }
        mDiscountsFragment.setSelectedDiscounts(discounts);
        // Applying a discount from the page validates and closes at once, the same as pressing
        // Done.
        onDoneButtonPressed();
    }

    @Override
    public void onDiscountsChanged(boolean updateOnDismiss) {
        if (mListener != null) {
            mListener.onDiscountsChanged(updateOnDismiss);
        }
    }
}
