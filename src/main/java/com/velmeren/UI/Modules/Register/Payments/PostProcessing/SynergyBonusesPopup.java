/*
 * Looks up the rewards balance for a cell phone and writes the phone and that balance into the
 * order's customer info. The phone field starts from the order's own customer info, or else from
 * its customer. OK runs the lookup with the input locked, and cancel simply closes the dialog.
 * Success saves the order and closes the dialog; failure unlocks the input and shows a toast.
 * setOrder() must be called before the dialog is shown, because a null order blocks every lookup.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

/**
 * Links a finished order to the customer's Synergy account by cell phone and stores the
 * rewards the account now holds on the order.
 */
public class SynergyBonusesPopup extends ICDialogFragment {
    private DBOrder mOrder;
    /**
     * Called from onDismiss(), so it fires for a close by cancel, by success or from outside the
     * dialog.
     */
    private DialogInterface.OnDismissListener mDismissListener;

    private EditText mPhoneEditText;
    private Button mOkButton;
    private ProgressBar mProgressBar;

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_synergy_bonuses, container, false);
        mPhoneEditText = view.findViewById(R.id.phone_edit_text);
        mOkButton = view.findViewById(R.id.ok_button);
        mProgressBar = view.findViewById(R.id.progress_bar);

        String cellPhone = getOrderCellPhone();
        if (cellPhone != null) {
            mPhoneEditText.setText(cellPhone);
        }

        mOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateRewards(mPhoneEditText.getText().toString().trim());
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

    private String getOrderCellPhone() {
        if (mOrder == null) {
            return null;
        }

        DBOrder.OrderCustomerInfo customerInfo = mOrder.getCustomerInfo();
        // Order-level info wins over the customer record, so a phone already entered once here is
        // offered again.
        if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
            return customerInfo.cellPhone;
        }

        DBCustomer customer = mOrder.getCustomer();
        return DBCustomer.isValidCustomer(customer) ? customer.cellPhone : null;
    }

    private void setBusy(boolean busy) {
        mOkButton.setEnabled(!busy);
        mPhoneEditText.setEnabled(!busy);
        mProgressBar.setVisibility(busy ? View.VISIBLE : View.GONE);
    }

    private void updateRewards(final String cellPhone) {
        // A missing order is reported as a missing phone, because both checks share this one field
        // error.
        if (mOrder == null || TextUtils.isEmpty(cellPhone)) {
            mPhoneEditText.setError(getString(R.string.register_synergy_phone_required));
            return;
        }

        setBusy(true);
        SynergyOperationTask.createAmountRequest(cellPhone, new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                // The order is updated and saved even if the dialog's view is already gone; only
                // the dismiss below depends on the view.
                DBOrder.OrderCustomerInfo customerInfo = mOrder.getCustomerInfo();
                if (customerInfo == null) {
                    // A new info object is created when the order has none, so the phone and
                    // balance are always stored, and any existing fields are kept.
                    customerInfo = new DBOrder.OrderCustomerInfo();
                }
                customerInfo.cellPhone = cellPhone;
                customerInfo.rewardAmount = loyaltyInfo.availableAmount;
                mOrder.setCustomerInfo(customerInfo);
                mOrder.saveWithoutRelations();

                if (getView() != null) {
                    dismiss();
                }
            }

            @Override
            public void onError(Exception e) {
                // Once the view is gone, setBusy() would touch detached widgets, so a late error
                // is dropped.
                if (getView() == null) {
                    return;
                }
                setBusy(false);
                ICAlertDialog.toastError(e.getMessage());
            }
        }).execute();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }
}
