/*
 * Shows the current order as a list with its number, total and customer, and forwards button taps,
 * item taps and customer data events to an EventListener. invalidateView is the single refresh
 * path: changes to the order, the loading state, the package count and cancelled loads all end in
 * it, and it rebuilds the list and labels from the order on the UI thread. Customer data comes
 * from three methods: prepaid packages from the local database, the loyalty amount from a web task
 * stored into the order's customer info, and active memberships from local data.
 */
package com.velmeren.UI.Modules.Register;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBMembershipInfo;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBOrderPackageItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The register's shopping cart: the order's items and totals, its customer, and the charge,
 * hold, clear and discount buttons.
 */
public class RegisterMasterContainerFragment extends BaseShoppingCartFragment {
    /**
     * Extends the base cart events with customer, package, rain check, shipping and tax refresh
     * actions. This class raises the customer, packages and clear calls and both downloaded
     * events.
     */
    public interface EventListener extends BaseShoppingCartFragment.EventListener {
        void onCustomerButtonPressed();
        void onCustomerPackagesButtonPressed();
        void onCustomerClearButtonPressed();
        void onCustomerSalesDownloaded();
        void onCustomerMembershipsDownloaded();
        void onRainCheckButtonPressed();
        void onShippingButtonPressed();
        void refreshAvalaraTaxRequested();
    }

    private ListView mItemsListView;
    private Button mCustomerButton;
    private Button mCustomerPackagesButton;
    private TextView mTotalTextView;
    private View mProgressView;

    /**
     * Backing list of mItemsAdapter. invalidateView clears and refills it from the order, and item
     * taps index into it.
     */
    private final List<DBOrderItem> mItems = new ArrayList<>();
    private ArrayAdapter<DBOrderItem> mItemsAdapter;
    /**
     * Set by checkPrepaidPackages and read by invalidateView for the packages button. It starts at
     * 0, so the button is hidden.
     */
    private int mAvailablePackagesCount = 0;

    @Override
    public EventListener getListener() {
        // The cast expects the listener held by the base class to implement this EventListener.
        return (EventListener) super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_master_container, container, false);

        mItemsListView = view.findViewById(R.id.order_items_list_view);
        mCustomerButton = view.findViewById(R.id.customer_button);
        mCustomerPackagesButton = view.findViewById(R.id.customer_packages_button);
        mTotalTextView = view.findViewById(R.id.order_total_text_view);
        mProgressView = view.findViewById(R.id.progress_bar);
        // Base class fields are bound from this layout as well, next to the ones declared here.
        mOrderNumberTextView = view.findViewById(R.id.order_number_text_view);
        mAdditionalOrderSubpagesButton = view.findViewById(R.id.order_options_button);
        mChargeButton = view.findViewById(R.id.charge_button);
        mPutOrderOnHoldButton = view.findViewById(R.id.hold_button);
        mClearOrderButton = view.findViewById(R.id.clear_button);
        mOrderDiscountButton = view.findViewById(R.id.discount_button);

        // Each row uses the two-line system layout. The first line joins name, quantity and unit
        // price as "%s  %s x %s"; a name Latte, quantity 2 and price formatted as $3.50 read
        // "Latte  2 x $3.50". The second line holds the item description under the kitchen print
        // receipt settings.
        mItemsAdapter = new ArrayAdapter<DBOrderItem>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                DBOrderItem item = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(String.format("%s  %s x %s",
                        item.getDisplayName(), item.formatQuantity(), Money.formatCurrency(item.price)));
                ((TextView) row.findViewById(android.R.id.text2)).setText(
                        getItem(position).getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings()));
                return row;
            }
        };
        mItemsListView.setAdapter(mItemsAdapter);
        mItemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                if (getListener() != null) {
                    // The position maps straight into mItems because the adapter is built on that
                    // same list.
                    getListener().onOrderItemSelected(mItems.get(position));
                }
            }
        });

        mCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onCustomerButtonPressed();
                }
            }
        });
        // A long press clears the customer. Returning true consumes the press, so the normal click
        // does not also fire.
        mCustomerButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getListener() != null) {
                    getListener().onCustomerClearButtonPressed();
                }
                return true;
            }
        });
        mCustomerPackagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onCustomerPackagesButtonPressed();
                }
            }
        });
        mChargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The charge goes through performChargeButtonAction, which receives the runnable
                // that raises onChargeButtonPressed.
                performChargeButtonAction(v, new Runnable() {
                    @Override
                    public void run() {
                        getListener().onChargeButtonPressed();
                    }
                });
            }
        });
        mPutOrderOnHoldButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onHoldButtonPressed();
                }
            }
        });
        mClearOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onClearButtonPressed();
                }
            }
        });
        mOrderDiscountButton.setOnClickListener(mOrderDiscountButtonClickListener);
        mAdditionalOrderSubpagesButton.setOnClickListener(mAdditionalSubpagesButtonClickListener);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // First fill once the view exists.
        invalidateView();
    }

    @Override
    public void invalidateView() {
        // When called before the view exists or after the fragment is detached, it does nothing.
        if (getView() == null || getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again inside the runnable, because the view can be gone by the time it
                // runs.
                if (getView() == null) {
                    return;
                }

                DBOrder order = getOrder();
                // If either the page state or the data loading state is Loading, the spinner shows
                // and charging is disabled. Without an order, charging is disabled too.
                boolean isLoading = getState() == State.Loading || getDataLoadingState() == State.Loading;
                mProgressView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                mChargeButton.setEnabled(!isLoading && order != null);

                // The list is emptied first, so a null order leaves no stale rows.
                mItems.clear();
                if (order == null) {
                    mItemsAdapter.notifyDataSetChanged();
                    mOrderNumberTextView.setText("");
                    mTotalTextView.setText("");
                    mCustomerButton.setText(R.string.select_customer);
                    mCustomerPackagesButton.setVisibility(View.GONE);
                    return;
                }

                mItems.addAll(order.getItems());
                mItemsAdapter.notifyDataSetChanged();

                mOrderNumberTextView.setText(order.getDisplayOrderId());
                mTotalTextView.setText(Money.formatCurrency(order.total));
                mChargeButton.setText(getChargeButtonTitleRes(order.total, order));

                DBCustomer customer = order.getCustomer();
                String specialTitle = getSpecialCustomerTitle();
                // A special title takes precedence over the customer's name, and a customer that
                // is not valid falls back to the select prompt.
                if (specialTitle != null) {
                    mCustomerButton.setText(specialTitle);
                } else if (DBCustomer.isValidCustomer(customer)) {
                    mCustomerButton.setText(customer.getFullName());
                } else {
                    mCustomerButton.setText(R.string.select_customer);
                }

                // The packages button shows only for a positive count, and its label carries that
                // count.
                mCustomerPackagesButton.setVisibility(mAvailablePackagesCount > 0 ? View.VISIBLE : View.GONE);
                mCustomerPackagesButton.setText(LocalizationManager.getString(R.string.register_customer_packages_format, mAvailablePackagesCount));
            }
        });
    }

    @Override
    protected void onDataLoadingStateChanged(State dataLoadingState) {
        // A loading change affects the spinner and the charge button, both recomputed by
        // invalidateView.
        invalidateView();
    }

    @Override
    public void setOrder(DBOrder order) {
        // Read before super.setOrder replaces it, for the comparison below.
        DBOrder previousOrder = getOrder();
        super.setOrder(order);

        // Related info loads only when a different non-null order object arrives. Setting the same
        // order again just refreshes the view.
        if (order != null && order != previousOrder) {
            loadOrderRelatedInfo(order);
        }
        invalidateView();
    }

    public DBOrderItem addProductService(DBProductService productService) throws Exception {
        DBOrder order = getOrder();
        // Needs a current order. An exception from adding the item reaches the caller and skips
        // the refresh.
        DBOrderItem item = order.addProductService(productService, true);
        invalidateView();
        return item;
    }

    /**
     * Counts the customer's prepaid packages that still have uses left; a single one is applied
     * at once when asked to.
     */
    public void checkPrepaidPackages(DBCustomer customer, boolean assignSingleEligiblePackage) {
        // Reset first, so a null or invalid customer ends with the packages button hidden.
        mAvailablePackagesCount = 0;

        if (DBCustomer.isValidSyncedCustomer(customer)) {
            // Counts this customer's local package rows that are not deleted and still have
            // quantity left.
            List<DBOrderPackageItem> packageItems = new Select().from(DBOrderPackageItem.class)
                    .where("customerId = ?", customer.id)
                    .and("isDeleted = 0")
                    .and("quantity > 0")
                    .execute();
            mAvailablePackagesCount = packageItems.size();
        }

        // With the flag set and exactly one eligible package, the packages action is raised as if
        // the button had been pressed. Two or more packages only show the button.
        if (assignSingleEligiblePackage && mAvailablePackagesCount == 1 && getListener() != null) {
            getListener().onCustomerPackagesButtonPressed();
        }

        invalidateView();
    }

    public void loadCustomerSalesIfNeeded(final DBCustomer customer) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        // An existing GetBonusAmountTask for this customer means a lookup is already running, so
        // no second one is started.
        if (getCustomerWebTask(customer.id, GetBonusAmountTask.class) != null) {
            return;
        }

        checkRewardsAmountOnline(new GetBonusAmountTask(customer.id, DBCustomer.BonusType.Loyalty, new Callback<CustomerInfo.LoyaltyInfo>() {
            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                DBOrder order = getOrder();
                // The result is dropped if the order or its customer changed while the request was
                // out.
                if (order == null || order.getCustomer() == null || !customer.id.equals(order.getCustomer().id)) {
                    return;
                }

                // Customer info is created when the order has none, then written back with
                // setCustomerInfo so the reward amount is stored on the order.
                DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
                if (customerInfo == null) {
                    customerInfo = new DBOrder.OrderCustomerInfo();
                }
                customerInfo.rewardAmount = loyaltyInfo.availableAmount;
                order.setCustomerInfo(customerInfo);

                if (getListener() != null) {
                    getListener().onCustomerSalesDownloaded();
                }
            }

            @Override
            public void onError(Exception exception) {
                // A failure is only logged; the order and the listener are left untouched.
                LogManager.log(exception);
            }
        }));
    }

    public void loadCustomerMembershipsIfNeeded(DBCustomer customer) {
        if (!DBCustomer.isValidSyncedCustomer(customer)) {
            return;
        }

        // Memberships come from local data only, and the listener is told only when an active one
        // exists.
        if (DBMembershipInfo.existsActiveForCustomer(customer, DBMembershipInfo.ProductType.Membership) && getListener() != null) {
            getListener().onCustomerMembershipsDownloaded();
        }
    }

    @Override
    protected void cancelAllPendingDataLoadingRequests(DBOrder orderToSkip) {
        super.cancelAllPendingDataLoadingRequests(orderToSkip);
        // Refreshes so the spinner and charge button reflect the cancelled loads.
        invalidateView();
    }
}
