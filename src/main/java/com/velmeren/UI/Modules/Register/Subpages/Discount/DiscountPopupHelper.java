/*
 * Validates the discounts picked for an order and its items in three stages, reporting through one
 * Callback. First, every item discount must apply to its item. Then the current employee's
 * permissions are checked, with a manager PIN dialog as the fallback. Only after that succeeds are
 * limited discounts counted against their limits locally. Where the limit depends on a stored
 * customer, they are also checked remotely by ValidateDiscountsTask behind a progress dialog. A
 * failing stage reports onError and stops the chain.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.FragmentManager;
import android.text.TextUtils;
import android.util.SparseIntArray;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValidateDiscountsTask;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DiscountPopupHelper {

    /**
     * Either selection may be null, meaning nothing was picked at that level. The flag collects
     * whether any picked discount needs special permission.
     */
    public static void validateDiscounts(final DBOrder order, final DBCustomer customer, DBEmployee currentEmployee,
                                         final List<DBDiscount> selectedOrderDiscounts,
                                         final Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts,
                                         final Callback callback, FragmentManager fragmentManager) {
        boolean discountRequiresPermission = false;

        if (selectedItemsDiscounts != null) {
            // Held in a set, so a discount that fails on several items is named only once, by
            // DBDiscount equality.
            Set<DBDiscount> notApplicableDiscounts = new HashSet<>();
            for (Map.Entry<DBOrderItem, List<DBDiscount>> itemDiscounts : selectedItemsDiscounts.entrySet()) {
                DBOrderItem orderItem = itemDiscounts.getKey();
                for (DBDiscount discount : itemDiscounts.getValue()) {
                    discountRequiresPermission |= discount.requireSpecialPermission;
                    if (!orderItem.isDiscountApplicable(discount)) {
                        notApplicableDiscounts.add(discount);
                    }
                }
            }

            if (!notApplicableDiscounts.isEmpty()) {
                String notApplicableDiscountsStr = ListHelper.join(notApplicableDiscounts, ", ", new ListHelper.ItemDelegate<DBDiscount, Object>() {
                    @Override
                    public Object getItem(DBDiscount item) {
                        // Falls back to toString when a discount has no name, so an unnamed
                        // discount still appears in the message.
                        return TextUtils.isEmpty(item.getName()) ? item.toString() : item.getName();
                    }
                });
                callback.onError(new Exception(LocalizationManager.getString(R.string.discount_not_applicable, notApplicableDiscountsStr)));
                // Inapplicable discounts end validation before any permission prompt is shown.
                return;
            }
        }

        // firstOrDefault returns a discount whose flag is true, so a non-null result means at
        // least one order-level discount needs special permission; this is OR-ed with the result
        // from the item discounts.
        discountRequiresPermission |= selectedOrderDiscounts != null
                && ListHelper.firstOrDefault(selectedOrderDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount item) {
                return item.requireSpecialPermission;
            }
        }) != null;

        checkEmployeePermissionsForDiscount(currentEmployee, discountRequiresPermission, new Callback() {
            @Override
            public void onSuccess(Object data) {
                // Limitations are checked only after permission is granted, either directly or
                // through a manager's PIN.
                checkLimitationsForDiscount(order, customer, selectedOrderDiscounts, selectedItemsDiscounts, callback);
            }

            @Override
            public void onError(Exception e) {
                callback.onError(e);
            }
        }, fragmentManager);
    }

    private static void checkEmployeePermissionsForDiscount(final DBEmployee employee,
                                                           final boolean anyDiscountsWithSpecialPermissions,
                                                           final Callback callback,
                                                           FragmentManager fragmentManager) {
        // Without an employee there is no one whose permissions can be checked, so this fails
        // without offering a PIN.
        if (employee == null) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.pincode_verification_failed_invalid_employee)));
            return;
        }

        // Permission 1040 is always required, and 291 is added only when a special discount is
        // present. Example: a special discount with an employee holding 1040 but not 291 gives no
        // access and leads to the PIN path.
        boolean employeeHasAccess = employee.hasPermission(1040);
        if (anyDiscountsWithSpecialPermissions) {
            employeeHasAccess = employeeHasAccess & employee.hasPermission(291);
        }

        if (employeeHasAccess) {
            callback.onSuccess(null);
        } else {
            DBCompany company = DBCompany.currentCompany();
            // When PIN entry is switched off for the company, the request fails outright; a
            // missing company does not block the PIN dialog.
            if (company != null && !company.enablePinCode) {
                callback.onError(new Exception(LocalizationManager.getString(R.string.user_has_no_permissions_for_discount_change)));
                return;
            }

            final PincodeDialog pinCodeDialog = new PincodeDialog();
            pinCodeDialog.show(fragmentManager, LocalizationManager.getString(R.string.enter_managers_pincode_to_change_discount), new PincodeDialog.PincodeDialogResponseCallback() {
                @Override
                public void onPincodeEntered(String pinCode, DBEmployee selectedEmployee) {
                    // The entered PIN is cleared after each attempt. An employee who lacks the
                    // same permissions leaves the dialog open for another try.
                    pinCodeDialog.resetPincode();
                    if (selectedEmployee != null) {
                        boolean managerHasAccess = selectedEmployee.hasPermission(1040);
                        if (anyDiscountsWithSpecialPermissions) {
                            managerHasAccess = managerHasAccess & selectedEmployee.hasPermission(291);
                        }
                        if (managerHasAccess) {
                            // The response callback is detached before dismissing, so a close
                            // notification from the dismissal finds no listener that could report
                            // a denial after the success.
                            pinCodeDialog.setPincodeDialogResponseCallback(null);
                            pinCodeDialog.dismiss();
                            callback.onSuccess(null);
                        }
                    }
                }

                @Override
                public void onDialogClosed() {
                    // Closing the dialog without an accepted manager reports the request as
                    // denied.
                    callback.onError(new Exception("Unable to apply discount(s), permission denied."));
                }
            });
        }
    }

    private static void checkLimitationsForDiscount(final DBOrder order, final DBCustomer customer, final List<DBDiscount> selectedOrderDiscounts,
                                                    final Map<DBOrderItem, List<DBDiscount>> selectedItemsDiscounts,
                                                    final Callback callback) {
        // Only limited discounts are checked. A discount selected on several items is added once
        // per item, so each selection counts toward its limit.
        List<DBDiscount> discountsToCheck = new ArrayList<>();
        if (selectedOrderDiscounts != null) {
            for (DBDiscount discount : selectedOrderDiscounts) {
                if (discount.getLimitationType() != DBDiscount.LimitationType.Unlimited) {
                    discountsToCheck.add(discount);
                }
            }
        }
        if (selectedItemsDiscounts != null) {
            for (Map.Entry<DBOrderItem, List<DBDiscount>> itemDiscounts : selectedItemsDiscounts.entrySet()) {
                discountsToCheck.addAll(ListHelper.filter(itemDiscounts.getValue(), new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                    @Override
                    public Boolean getItem(DBDiscount item) {
                        return item.getLimitationType() != DBDiscount.LimitationType.Unlimited;
                    }
                }));
            }
        }

        // With nothing limited there is nothing to count, so no customer is needed.
        if (discountsToCheck.isEmpty()) {
            callback.onSuccess(null);
            return;
        }

        if (customer == null) {
            callback.onError(new Exception(LocalizationManager.getString(R.string.discount_validation_no_customer_error)));
            return;
        }

        List<DBDiscount> perCustomerDiscounts = new ArrayList<>();
        List<DBDiscount> perOrderDiscounts = new ArrayList<>();

        // Limitation types other than per-customer and per-order go into neither list but stay in
        // discountsToCheck, so they are still counted and sent for the remote check.
        for (DBDiscount discount : discountsToCheck) {
            switch (discount.getLimitationType()) {
                case NTimesPerCustomer:
                    perCustomerDiscounts.add(discount);
                    break;

                case NTimesPerOrder:
                    perOrderDiscounts.add(discount);
                    break;

                default:
                    break;
            }
        }

        // Per-customer limits cannot be tracked for a guest, so any such discount is rejected
        // here, and each distinct discount is named once.
        if (perCustomerDiscounts.size() != 0 && customer.isGuest) {
            String perCustomerDiscountsListAsStr = ListHelper.join(ListHelper.distinct(perCustomerDiscounts), ", ", new ListHelper.ItemDelegate<DBDiscount, Object>() {
                @Override
                public Object getItem(DBDiscount item) {
                    return item.getName();
                }
            });
            callback.onError(new Exception(LocalizationManager.getString(R.string.discount_validation_guest_error, perCustomerDiscountsListAsStr)));
            return;
        }

        final List<DBOrderDiscount> orderDiscounts = order.getActiveOrderDiscounts();
        final SparseIntArray discountQuantities = new SparseIntArray();

        // Grouping by id lets each distinct discount be counted once, with the first instance in
        // its group standing for the whole group.
        Map<Integer, List<DBDiscount>> groupedByIdDiscountsToCheck = ListHelper.groupBy(discountsToCheck, new ListHelper.ItemDelegate<DBDiscount, Integer>() {
            @Override
            public Integer getItem(DBDiscount item) {
                return item.id;
            }
        });
        for (Map.Entry<Integer, List<DBDiscount>> idDiscounts : groupedByIdDiscountsToCheck.entrySet()) {
            DBDiscount discount = idDiscounts.getValue().get(0);

            List<DBOrderDiscount> existingDiscounts = new ArrayList<>();

            // Existing active order discounts are counted only when no order-level selection was
            // passed.
            if (selectedOrderDiscounts == null) {
                for (final DBOrderDiscount orderDiscount : orderDiscounts) {
                    // Each && binds before the ||, which gives three reasons to skip an existing
                    // entry. It belongs to another discount by mobile id. Or it is assigned to an
                    // item among the selected items, whose new selection is already counted. Or it
                    // is assigned to the order while existingDiscounts already holds an
                    // order-assigned entry with a different orderItemMobileId.
                    if (!Objects.equals(orderDiscount.discountMobileId, discount.mobileId)
                            || orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToItem && selectedItemsDiscounts != null &&
                            ListHelper.contains(selectedItemsDiscounts.keySet(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem item) {
                                    return Objects.equals(orderDiscount.orderItemMobileId, item.mobileId);
                                }
                            })
                            || orderDiscount.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder
                            && ListHelper.contains(existingDiscounts, new ListHelper.ItemDelegate<DBOrderDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBOrderDiscount item) {
                            return item.getAssignmentType() == DBOrderDiscount.AssignmentType.AssignedToOrder
                                    && !Objects.equals(item.orderItemMobileId, orderDiscount.orderItemMobileId);
                        }
                    })) {
                        continue;
                    }

                    existingDiscounts.add(orderDiscount);
                }
            }

            // Example: a discount limited to 2 is selected on two items, and one order-assigned
            // active entry is already counted. That gives 2 + 1 = 3, which exceeds the limit and
            // fails. The total is kept per id for the remote request.
            int currentQuantity = groupedByIdDiscountsToCheck.get(discount.id).size() + existingDiscounts.size();
            discountQuantities.put(discount.id, currentQuantity);

            if (currentQuantity > discount.discountLimitation) {
                String discountName = discount.getName();
                callback.onError(new Exception(String.format(LocalizationManager.getString(R.string.discount_validation_limitation_error_details), discountName)));
                return;
            }
        }

        // When every limited discount is per-customer and the customer has no id, the local count
        // is the only check available, so validation succeeds.
        if (perCustomerDiscounts.size() == discountsToCheck.size() && customer.id == null) {
            callback.onSuccess(null);
            return;
        }

        // Per-order limits are fully decided by the local count, so no request is needed when they
        // are the only limited discounts.
        if (perOrderDiscounts.size() == discountsToCheck.size()) {
            callback.onSuccess(null);
            return;
        }

        HashMap<DBDiscount, Integer> discountsToRequest = new HashMap<>();
        for (Map.Entry<Integer, List<DBDiscount>> idDiscounts : groupedByIdDiscountsToCheck.entrySet()) {
            DBDiscount discount = idDiscounts.getValue().get(0);
            // Sent to the remote check: every discount that is not per-order, except per-customer
            // ones for a customer without an id. Each maps to its summed quantity.
            if (discount.getLimitationType() != DBDiscount.LimitationType.NTimesPerOrder
                    && (discount.getLimitationType() != DBDiscount.LimitationType.NTimesPerCustomer || customer.id != null)) {

                discountsToRequest.put(discount, discountQuantities.get(discount.id));
            }
        }

        ValidateDiscountsTask task = new ValidateDiscountsTask(discountsToRequest, customer, new ValidateDiscountsTask.ValidateDiscountsCompletionListener() {
            @Override
            public void onValidateDiscountCompleted(boolean success, String response) {
                // The progress dialog shown before execute is closed first; on failure, the server
                // response text becomes the error message.
                ICProgressDialog.dismiss();
                if (!success) {
                    callback.onError(new Exception(response));
                } else {
                    callback.onSuccess(null);
                }
            }
        });

        // The progress dialog is shown before the task starts, so the completion listener has one
        // to dismiss.
        ICProgressDialog.loading(R.string.discount_validation_loading);
        task.execute();
    }
}
