/*
 * Warns before a customer is saved when its cell phone, phone or email matches another customer.
 * showIfHasDuplicate first checks the local database through
 * DuplicateField.searchCustomerDuplicate. If that finds nothing, it runs an exact server search
 * behind a progress dialog. It then either shows this dialog or runs the save runnable straight
 * away. The static show passes the duplicate, matched field and save runnable in through setters,
 * and onCreateDialog reads them to build a confirm dialog whose confirm button runs the save.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchExactTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.List;
import java.util.Objects;

public class CustomerDuplicateWarningDialog extends ICDialogFragment {
    /**
     * Each constant carries the lowercase label inserted into the warning message, and the
     * constants are declared in the order the fields are checked.
     */
    public enum DuplicateField {
        CellPhone("cell phone"),
        Phone("phone"),
        Email("email");

        DuplicateField(String nameValue) {
            this.nameValue = nameValue;
        }

        private String nameValue;

        public String getNameValue() {
            return nameValue;
        }

        /**
         * Base query shared by all three checks: not deleted, not the record being saved (a
         * different mobileId), and top-level only, since IFNULL yields NULL only when both
         * parentCustomerId and parentCustomerMobileId are null. Callers append one more equality
         * condition.
         */
        private static From duplicateQuery(DBCustomer customer) {
            return new Select().from(DBCustomer.class)
                    .where("isDeleted = 0")
                    .and(String.format("%s != ?", "mobileId"), customer.mobileId)
                    .and(String.format("IFNULL(parentCustomerId, parentCustomerMobileId) IS NULL"));
        }

        /**
         * Checks cell phone, then phone, then email, and returns on the first hit. Empty fields
         * are skipped so blank values never match each other. For example, a customer with an
         * empty cell phone whose phone equals another record's phone gets (Phone, that record).
         * The result is null when nothing matches.
         */
        public static Pair<DuplicateField, DBCustomer> searchCustomerDuplicate(DBCustomer customer) {
            if (!TextUtils.isEmpty(customer.cellPhone)) {
                DBCustomer duplicate = duplicateQuery(customer)
                        .and("cellPhone = ?", customer.cellPhone)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(CellPhone, duplicate);
                }
            }

            if (!TextUtils.isEmpty(customer.phone)) {
                DBCustomer duplicate = duplicateQuery(customer)
                        .and("phone = ?", customer.phone)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(Phone, duplicate);
                }
            }

            if (!TextUtils.isEmpty(customer.email)) {
                DBCustomer duplicate = duplicateQuery(customer)
                        .and("email = ?", customer.email)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(Email, duplicate);
                }
            }

            return null;
        }
    }

    public static void show(DuplicateField duplicateField,
                            DBCustomer duplicateCustomer,
                            Runnable saveRunnable,
                            FragmentManager fragmentManager
    ) {
        // A null field means there is nothing to warn about, so no dialog is shown.
        if (duplicateField == null) {
            return;
        }

        CustomerDuplicateWarningDialog dialog = new CustomerDuplicateWarningDialog();
        // The setters must run before show because onCreateDialog reads these fields.
        dialog.setCustomer(duplicateCustomer);
        dialog.setSaveRunnable(saveRunnable);
        dialog.setDuplicateField(duplicateField);
        dialog.show(fragmentManager, CustomerDuplicateWarningDialog.class.getName());
    }

    /**
     * A local match shows the warning at once without contacting the server. Otherwise the save
     * runs directly when the server finds no duplicate or fails. When a duplicate is found, the
     * save runs only if the user confirms.
     */
    public static void showIfHasDuplicate(DBCustomer customer,
                                          Runnable saveRunnable,
                                          FragmentManager fragmentManager
    ) {
        Pair<DuplicateField, DBCustomer> duplicate = DuplicateField.searchCustomerDuplicate(customer);
        if (duplicate != null) {
            show(duplicate.first, duplicate.second, saveRunnable, fragmentManager);
            return;
        }

        ProgressDialog progressDialog = ICProgressDialog.loading();
        // Searches the server by the same three contact values of the customer being saved.
        CustomerSearchSyncManager.performExactCustomerSearch(
                CustomerSearchExactTask.prepareParams(null, customer.cellPhone, customer.phone, customer.email),
                new Callback() {
                    @Override
                    public void onSuccess(Object data) {
                        progressDialog.dismiss();

                        DBCustomer duplicateCustomer = null;
                        DuplicateField duplicateField = null;
                        // The callback data is cast to a customer list, and a null list is treated
                        // as no duplicates.
                        List<DBCustomer> customers = (List<DBCustomer>) data;
                        if (customers != null) {
                            for (DBCustomer serverCustomer: customers) {
                                // Skips the record being saved, in case the server returns it.
                                if (serverCustomer.mobileId.equals(customer.mobileId)) {
                                    continue;
                                }

                                // Uses the same field priority as the local check. The first
                                // server customer matching any non-empty field wins and the loop
                                // stops.
                                if (!TextUtils.isEmpty(customer.cellPhone) && Objects.equals(serverCustomer.cellPhone, customer.cellPhone)) {
                                    duplicateField = DuplicateField.CellPhone;
                                } else if (!TextUtils.isEmpty(customer.phone) && Objects.equals(serverCustomer.phone, customer.phone)) {
                                    duplicateField = DuplicateField.Phone;
                                } else if (!TextUtils.isEmpty(customer.email) && Objects.equals(serverCustomer.email, customer.email)) {
                                    duplicateField = DuplicateField.Email;
                                } else {
                                    continue;
                                }

                                duplicateCustomer = serverCustomer;
                                break;
                            }
                        }

                        if (duplicateCustomer != null) {
                            show(duplicateField, duplicateCustomer, saveRunnable, fragmentManager);
                        } else {
                            saveRunnable.run();
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        progressDialog.dismiss();
                        saveRunnable.run();
                    }
                }
        );

    }

    /**
     * Set by the static show before the dialog is displayed, and read in onCreateDialog.
     */
    private Runnable mSaveRunnable;
    private DBCustomer mCustomer;
    private DuplicateField mDuplicateField;

    public void setSaveRunnable(Runnable saveRunnable) {
        mSaveRunnable = saveRunnable;
    }

    public void setDuplicateField(DuplicateField duplicateField) {
        mDuplicateField = duplicateField;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The contact shown after the duplicate's name is its formatted cell phone, else its
        // formatted phone, else its email. It is prefixed with ", " only when one exists. With no
        // cell phone or phone, the text becomes fullName + ", " + email; with none of the three,
        // it is just the full name.
        String phone = LocalizationManager.formatPhoneNumber(mCustomer.cellPhone);
        if (TextUtils.isEmpty(phone)) {
            phone = LocalizationManager.formatPhoneNumber(mCustomer.phone);
        }
        if (TextUtils.isEmpty(phone)) {
            phone = mCustomer.email;
        }
        if (!TextUtils.isEmpty(phone)) {
            phone = ", " + phone;
        }

        String message = LocalizationManager.getString(
                R.string.customer_duplicate_warning,
                mDuplicateField.getNameValue(),
                mCustomer.fullName + phone
        );

        // The confirm button ("create anyway") dismisses the dialog and then runs the pending
        // save. It is null-checked because the dialog may have been created without a save
        // runnable.
        DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                if (mSaveRunnable != null) {
                    mSaveRunnable.run();
                }
            }
        };
        // Cancel only dismisses, so the save never runs.
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };

        return ICAlertDialog.confirm(
                LocaleHelper.WARNING, message, null,
                R.string.create_customer_anyway,
                R.string.app_general_cancel,
                null,
                confirmListener, cancelListener
        );
    }
}
