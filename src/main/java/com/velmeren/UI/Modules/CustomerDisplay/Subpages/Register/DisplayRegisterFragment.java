/*
 * Shows the current order on a customer-facing display: a list of item and discount rows, a list
 * of totals, the item count, the customer total, and a customer area with a loyalty balance.
 * setOrderInfo stores the order, refreshes both adapters and redraws. Each redraw fills the
 * customer views and may start a loyalty balance request. The customer whose balance was last
 * fetched is cached, so redraws for the same phone number reuse the result instead of querying
 * again. The request's callbacks drop results for an order that is no longer active; otherwise
 * they update the views, send the customer info through the display client and notify the host
 * listener.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerBonuses.GetBonusAmountTask;
import com.velmeren.Syncronization.Specific.Synergy.SynergyOperationTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.DiscountInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TotalInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;

import de.halfbit.pinnedsection.PinnedSectionListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

@SuppressWarnings({"FieldCanBeLocal", "ConstantConditions"})
public class DisplayRegisterFragment extends ICFragment {
    // Callbacks to the host: the started event fires just before a balance request is sent, and
    // the completed event carries either the customer with loyalty data or null.
    public interface EventListener extends ICFragment.EventListener {
        void onEnterLoyaltyNumberPressed();
        void onLoyaltyInfoRequestStarted();
        void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo);
    }

    private PinnedSectionListView mOrderItemsListView;
    private ListView mOrderTotalsListView;
    private TextView mCustomerNameTextView;
    private View mCustomerTitleView;
    private View mCustomerRewardsLayout;
    private View mCustomerSelectView;
    private View mCustomerLayout;
    private TextView mCustomerRewardsTextView;
    private TextView mOrderItemsCountTextView;
    private TextView mOrderTotalSumTextView;

    // Customer whose loyalty balance was last requested or adopted; null means nothing is cached.
    // Its phone number and reward-check flag decide whether a redraw may reuse the cached balance.
    private CustomerInfo mLastCustomerInfo;

    private OrderInfo mOrderInfo;
    // Non-null only while a balance request is running; cancelLoyaltyInfoRequest stops it and
    // clears it.
    private ICJsonTask mRequestLoyaltyAmountTask;
    private View mLoyaltyProgressLayout;

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    // reloadData runs before invalidateView so the items adapter drops its cached row list before
    // the views redraw.
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;
        reloadData();
        invalidateView();
    }

    // Creates an empty CustomerInfo when nothing is cached, so callers always get an object; its
    // phone is whatever a new CustomerInfo holds until real data replaces it.
    private CustomerInfo getLastCustomerInfo() {
        if (mLastCustomerInfo == null) {
            mLastCustomerInfo = new CustomerInfo();
        }
        return mLastCustomerInfo;
    }

    // Clearing the cache means the next redraw queries the balance again even for the same number;
    // passing null hides the rewards area and shows the no-customer state.
    public void resetCustomerInfo() {
        mLastCustomerInfo = null;
        cancelLoyaltyInfoRequest();
        invalidateCustomerInfoViews(null);
    }

    // The views exist only after onCreateView, hence the null checks; for the items adapter,
    // notifyDataSetChanged also discards its cached row list.
    public void reloadData() {
        PinnedSectionListView orderItemsListView = mOrderItemsListView;
        if (orderItemsListView != null) {
            BaseAdapter baseAdapter = (BaseAdapter) orderItemsListView.getAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }

        ListView orderTotalsListView = mOrderTotalsListView;
        if (orderTotalsListView != null) {
            BaseAdapter baseAdapter = (BaseAdapter) orderTotalsListView.getAdapter();
            if (baseAdapter != null) {
                baseAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onStop() {
        // Clearing the customer here means that when the fragment starts again, the loyalty
        // balance is fetched fresh.
        resetCustomerInfo();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // An order set while the view was missing or stopped is only stored, so it is drawn here.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_register, container, false);

        mCustomerLayout = view.findViewById(R.id.customer_name_layout);
        mCustomerNameTextView = (TextView) view.findViewById(R.id.customer_name_text_view);
        mOrderItemsListView = (PinnedSectionListView) view.findViewById(R.id.orderItemsListView);
        mOrderTotalsListView = (ListView) view.findViewById(R.id.orderTotalsListView);
        mCustomerRewardsLayout = view.findViewById(R.id.customer_rewards_layout);
        mCustomerTitleView = view.findViewById(R.id.customer_title_text_view);
        mCustomerSelectView = view.findViewById(R.id.customer_select_icon);
        mCustomerRewardsTextView = (TextView) view.findViewById(R.id.customer_rewards_text_view);
        mLoyaltyProgressLayout = view.findViewById(R.id.loyalty_progress_layout);
        mOrderItemsCountTextView = (TextView) view.findViewById(R.id.order_items_count_text_view);
        mOrderTotalSumTextView = (TextView) view.findViewById(R.id.order_total_sum_text_view);

        mOrderItemsListView.setSmoothScrollbarEnabled(true);
        mOrderItemsListView.setScrollbarFadingEnabled(false);

        mCustomerNameTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    // Tapping the customer name asks the host to collect a loyalty phone number.
                    getListener().onEnterLoyaltyNumberPressed();
                }
            }
        });

        mOrderItemsListView.setAdapter(new OrderItemsAdapter());
        mOrderTotalsListView.setAdapter(new OrderTotalsAdapter());

        return view;
    }

    public void invalidateView() {
        final OrderInfo orderInfo = getOrderInfo();
        // Returns early until both the view and an order exist; setOrderInfo can therefore be
        // called before onCreateView, and onStart draws later.
        if (getView() == null || orderInfo == null)
        {
            return;
        }

        showCustomerInfo(orderInfo.getCustomerInfo());

        mOrderItemsListView.invalidateViews();
        mOrderTotalsListView.invalidateViews();

        final int itemsCount = orderInfo.getItemsCount();
        // The count is passed twice: once to pick the plural form, and once as the format
        // argument.
        final String itemsCountText = LocalizationManager.getQuantityString(R.plurals.items_parenthesis_format, itemsCount, itemsCount);
        mOrderItemsCountTextView.setText(itemsCountText);
        mOrderTotalSumTextView.setText(Money.formatCurrency(orderInfo.getCustomerTotal()));
    }

    private void showCustomerInfo(CustomerInfo customerInfo) {
        invalidateCustomerInfoViews(customerInfo);
        requestLoyaltyInfoIfNeeded(customerInfo);
    }

    // Visibility works out as follows. With loyalty enabled and no customer, the prompt text
    // shows, the title is INVISIBLE so it keeps its space, and the select icon shows. With a
    // customer but loyalty disabled, the layout shows without the icon. With neither, the whole
    // layout is GONE.
    private void invalidateCustomerInfoViews(CustomerInfo customerInfo) {
        if (getActivity() == null) {
            return;
        }

        final boolean isCustomerAttached = customerInfo != null;
        final DBCompany company = DBCompany.currentCompany();
        final boolean canEnterPhoneNumber = company != null && company.isLoyaltyProgramEnabled();
        final OrderInfo orderInfo = getOrderInfo();
        final boolean isPaymentState = orderInfo != null && orderInfo.getRegisterState() == CustomerDisplayServer.State.PAYMENT_METHODS;

        String customerName = null;
        if (canEnterPhoneNumber) {
            customerName = getString(R.string.customer_display_enter_phone);
        }

        boolean isPhone = false;
        if (isCustomerAttached) {
            // A customer without a name is shown by redacted phone number. A null phone becomes an
            // empty string first, and ellipsizing at the start keeps the last digits visible when
            // the text is cut.
            isPhone = TextUtils.isEmpty(customerInfo.getCustomerName());
            String phoneAndEmail = customerInfo.getCustomerCellPhone();
            if (phoneAndEmail ==  null) {
                phoneAndEmail = "";
            }
            customerName = isPhone ? LocalizationManager.redactPhoneNumber(phoneAndEmail) : customerInfo.getCustomerName();
        }
        mCustomerNameTextView.setEllipsize(isPhone ? TextUtils.TruncateAt.START : TextUtils.TruncateAt.END);
        mCustomerNameTextView.setText(customerName);
        mCustomerLayout.setVisibility(canEnterPhoneNumber || isCustomerAttached ? View.VISIBLE : View.GONE);
        mCustomerTitleView.setVisibility(canEnterPhoneNumber && !isCustomerAttached ? View.INVISIBLE : View.VISIBLE);
        mCustomerSelectView.setVisibility(canEnterPhoneNumber ? View.VISIBLE : View.GONE);
        // During the payment-methods state the customer area is disabled, so the customer cannot
        // be changed at checkout.
        mCustomerLayout.setEnabled(!isPaymentState);
        mCustomerNameTextView.setEnabled(!isPaymentState);

        // Rewards are hidden by default and shown only when an attached customer already carries a
        // valid reward.
        mCustomerRewardsLayout.setVisibility(View.GONE);
        if (isCustomerAttached) {
            CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
            if (loyaltyInfo != null && loyaltyInfo.hasValidReward()) {
                showLoyaltyInfo(loyaltyInfo);
            }
        }
    }

    private void notifyListenerLoyaltyInfoRequestCompleted(CustomerInfo customerInfo) {
        // Stopping the request also hides the progress spinner. Marking the check completed lets a
        // later redraw with the same phone reuse this result instead of requesting again.
        cancelLoyaltyInfoRequest();

        if (customerInfo != null) {
            customerInfo.setRewardCheckCompleted(true);
        }

        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestCompleted(customerInfo);
        }
    }

    private void notifyListenerLoyaltyInfoRequestStarted() {
        if (getListener() != null) {
            getListener().onLoyaltyInfoRequestStarted();
        }
    }

    private void cancelLoyaltyInfoRequest() {
        if (mLoyaltyProgressLayout != null) {
            mLoyaltyProgressLayout.setVisibility(View.GONE);
        }
        if (mRequestLoyaltyAmountTask != null) {
            mRequestLoyaltyAmountTask.stop();
            mRequestLoyaltyAmountTask = null;
        }
    }

    // Runs on every redraw and chooses among skipping, reusing the cached result, adopting the
    // incoming reward, or sending a new request.
    private void requestLoyaltyInfoIfNeeded(final CustomerInfo customerInfo) {
        LogManager.log("CD > Loyalty info requested for customer info: %s", customerInfo);
        LogManager.log("CD > Last loyalty number: %s", mLastCustomerInfo != null ? mLastCustomerInfo.getCustomerCellPhone() : null);

        final boolean isSynergyLoyalty = DBLoyaltyProgram.isSynergy();
        // The bonus service queries by customer id, so non-Synergy programs need an id plus a
        // phone. Synergy queries by phone, so it needs only the phone.
        final boolean hasValidBonusData = !isSynergyLoyalty &&
                customerInfo != null &&
                customerInfo.getCustomerId() != null &&
                !TextUtils.isEmpty(customerInfo.getCustomerCellPhone());
        final boolean hasValidSynergyData = isSynergyLoyalty &&
                customerInfo != null &&
                !TextUtils.isEmpty(customerInfo.getCustomerCellPhone());
        if (!hasValidBonusData && !hasValidSynergyData) {
            LogManager.logWithPrefix("CD", "Customer info is invalid, loyalty check skipped");
            // Dropping the cache means that when valid data for the same number arrives later, it
            // is queried again rather than treated as already checked.
            mLastCustomerInfo = null;
            cancelLoyaltyInfoRequest();
            return;
        }

        final OrderInfo orderInfo = getOrderInfo();
        // Requests are made only in the SALE state; in other states any running request is
        // stopped, but the cache is kept.
        if (orderInfo == null || orderInfo.getRegisterState() != CustomerDisplayServer.State.SALE) {
            LogManager.logWithPrefix("CD", "Order is in checkout state, loyalty check skipped");
            cancelLoyaltyInfoRequest();
            return;
        }

        final CustomerInfo lastCustomerInfo = getLastCustomerInfo();

        LogManager.logWithPrefix("CD", "Loyalty info requested for order: %s \nNew  Info: %s \nLast Info: %s", orderInfo.getOrderId(), customerInfo, lastCustomerInfo);

        // For example, if the last cached phone X was checked and the new info has phone X with no
        // reward, the cached balance is reused. If the new phone is Y, a new request is sent.
        boolean isSameCustomerNumber = Objects.equals(customerInfo.getCustomerCellPhone(), lastCustomerInfo.getCustomerCellPhone());
        boolean isSameCustomerDataObtained = isSameCustomerNumber && lastCustomerInfo.isRewardCheckCompleted();

        // The cached entry takes the incoming name before any branch runs, so a name change for
        // the same number reaches the object that the callbacks later update.
        lastCustomerInfo.setCustomerName(customerInfo.getFirstName(), customerInfo.getLastName());

        CustomerInfo.LoyaltyInfo loyaltyInfo = customerInfo.getLoyaltyInfo();
        // When the incoming info already has a valid reward, it becomes the cache without any
        // request. The listener is told only if this number was not already reported as checked.
        if (loyaltyInfo != null && loyaltyInfo.hasValidReward()) {
            LogManager.logWithPrefix("CD", "Arrived loyalty info has valid rewards, ignored");
            cancelLoyaltyInfoRequest();
            mLastCustomerInfo = customerInfo;
            if (!isSameCustomerDataObtained) {
                notifyListenerLoyaltyInfoRequestCompleted(customerInfo);
            }
            return;
        }

        if (isSameCustomerDataObtained) {
            LogManager.logWithPrefix("CD", "Loyalty number was already checked, ignored");
            loyaltyInfo = lastCustomerInfo.getLoyaltyInfo();
            // The cached balance is shown only when no request is in flight.
            if (loyaltyInfo != null && mRequestLoyaltyAmountTask == null) {
                showLoyaltyInfo(loyaltyInfo);
            }
            return;
        }

        // Any earlier request is stopped first. The new info becomes the cache before the request
        // starts, so the callbacks, through getLastCustomerInfo, update this same object.
        cancelLoyaltyInfoRequest();
        notifyListenerLoyaltyInfoRequestStarted();

        mLastCustomerInfo = customerInfo;

        mLoyaltyProgressLayout.setVisibility(View.VISIBLE);

        // Captured for the callbacks: they compare it with the client's current order id and
        // ignore results that arrive after another order became active.
        final String targetOrderId = orderInfo.getOrderId();

        Callback<CustomerInfo.LoyaltyInfo> callback = new Callback<CustomerInfo.LoyaltyInfo>() {
            private boolean isOrderDifferent() {
                final String currentOrderMobileId = CustomerDisplayClient.getInstance().getCurrentOrderMobileId();
                final boolean result = !targetOrderId.equals(currentOrderMobileId);
                if (result) {
                    LogManager.logWithPrefix("CD", "Loyalty amount was requested for order %s, but now order %s is active, skipped", targetOrderId, currentOrderMobileId);
                }

                return result;
            }

            @Override
            public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyInfo) {
                if (isOrderDifferent()) {
                    return;
                }

                // recovering customerInfo
                CustomerInfo updatedCustomerInfo = getLastCustomerInfo();
                // The balance is stored on the cached customer, shown, and sent back with the
                // captured order. Notifying the listener then marks the check completed.
                updatedCustomerInfo.setLoyaltyInfo(loyaltyInfo);

                showLoyaltyInfo(loyaltyInfo);
                DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(updatedCustomerInfo);
                CustomerDisplayClient.getInstance().sendCustomerInfo(orderInfo, orderCustomerInfo);
                notifyListenerLoyaltyInfoRequestCompleted(updatedCustomerInfo);
            }

            @Override
            public void onError(Exception ex) {
                if (isOrderDifferent()) {
                    return;
                }

                // recovering customerInfo
                CustomerInfo updatedCustomerInfo = getLastCustomerInfo();
                updatedCustomerInfo.setLoyaltyInfo(null);

                DBOrder.OrderCustomerInfo orderCustomerInfo = new DBOrder.OrderCustomerInfo(updatedCustomerInfo);
                // The invalid-rewards marker tells the receiving side that the balance lookup
                // failed, rather than that the balance is zero.
                orderCustomerInfo.rewardAmount = DBOrder.OrderCustomerInfo.INVALID_REWARDS_AMOUNT;
                CustomerDisplayClient.getInstance().sendCustomerInfo(orderInfo, orderCustomerInfo);

                String targetPhone = LocalizationManager.formatPhoneNumber(updatedCustomerInfo.getCustomerCellPhone());
                String errorMessage = LocalizationManager.getString(R.string.error_message_request_amount, targetPhone);
                // A non-empty trimmed server message is appended in parentheses after the
                // localized error text.
                String serverMessage = ex != null && ex.getMessage() != null ? ex.getMessage().trim() : null;
                if (!TextUtils.isEmpty(serverMessage)) {
                    errorMessage = String.format("%s (%s)", errorMessage, serverMessage);
                }

                // For a known rejection, matched by keyword, the listener receives null instead of
                // the customer. For any other error it receives the customer with null loyalty
                // data. The error toast is shown in both cases.
                boolean isKnownError = serverMessage != null &&
                        ListHelper.containsKeywordFromList(serverMessage, Arrays.asList(
                                "INVALID CARDHOLDER",
                                LocalizationManager.getString(R.string.wrong_account_type_loyalty)
                        ));

                notifyListenerLoyaltyInfoRequestCompleted(isKnownError ? null : updatedCustomerInfo);

                ICAlertDialog.toastError(errorMessage);
            }
        };

        // Both task types share the same callback; Synergy queries by phone number, and the bonus
        // task queries by customer id with the loyalty bonus type.
        if (isSynergyLoyalty) {
            mRequestLoyaltyAmountTask = SynergyOperationTask.createAmountRequest(mLastCustomerInfo.getCustomerCellPhone(), callback);
        } else {
            mRequestLoyaltyAmountTask = new GetBonusAmountTask(mLastCustomerInfo.getCustomerId(), DBCustomer.BonusType.Loyalty, callback);
        }

        mRequestLoyaltyAmountTask.execute();
    }

    private void showLoyaltyInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        // When there is no current program, or the program reports the amount as not redeemable,
        // zero is displayed instead of the balance. The progress spinner is hidden because a
        // balance is now shown.
        Double availableAmount = loyaltyInfo.availableAmount;
        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        if (loyaltyProgram == null || !loyaltyProgram.isRewardRedeemable(availableAmount)) {
            availableAmount = 0.0d;
        }

        mCustomerRewardsTextView.setText(Money.formatCurrency(availableAmount));
        mCustomerRewardsLayout.setVisibility(View.VISIBLE);
        mLoyaltyProgressLayout.setVisibility(View.GONE);
    }

    @Override
    public DisplayRegisterFragment.EventListener getListener() {
        return ((EventListener) super.getListener());
    }

    // Reads the totals list from the current order on each call, so notifyDataSetChanged is enough
    // to refresh it; each row is a title and value pair.
    private class OrderTotalsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo == null) {
                return 0;
            }
            return orderInfo.getTotalsInfo().size();
        }

        @Override
        public TotalInfo getItem(int position) {
            OrderInfo orderInfo = getOrderInfo();
            if (orderInfo == null) {
                return null;
            }

            return orderInfo.getTotalsInfo().get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflateViews(parent);
            }
            ViewHolder holder = (ViewHolder) view.getTag();

            // The item is null only when there is no order, and in that case getCount is 0, so
            // this row is not requested.
            TotalInfo item = getItem(position);
            String orderInfoLabel = item.getTitle();
            String orderInfoValue = item.getValue();

            holder.totalNameTextView.setText(orderInfoLabel);
            holder.totalSumTextView.setText(orderInfoValue);

            return view;
        }

        private View inflateViews(final ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_customer_display_order_info, parent, false);

            ViewHolder holder = new DisplayRegisterFragment.OrderTotalsAdapter.ViewHolder();
            holder.totalNameTextView = (TextView)view.findViewById(R.id.orderInfoLabelTextView);
            holder.totalSumTextView = (TextView)view.findViewById(R.id.orderInfoValueTextView);

            view.setTag(holder);

            return view;
        }

        class ViewHolder {
            TextView totalNameTextView;
            TextView totalSumTextView;

        }
    }

    // Shows product rows followed by discount rows from one cached list that is rebuilt after each
    // notifyDataSetChanged.
    private class OrderItemsAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter {
        private List<DBOrderItem.RestaurantOrderItem> mOrderItems;

        /**
         * Built lazily and cached. For example, 3 items and 1 discount give positions 0 to 2 as
         * type-0 item rows and position 3 as a type-2 discount row. With no order, an empty list
         * is cached until the next refresh.
         */
        private List<DBOrderItem.RestaurantOrderItem> getOrderItems() {
            if (mOrderItems != null) {
                return mOrderItems;
            }

            OrderInfo orderInfo = getOrderInfo();
            mOrderItems = new ArrayList<DBOrderItem.RestaurantOrderItem>();
            if (orderInfo == null) {
                return mOrderItems;
            }

            // item type 0 marks product rows, 2 marks discount rows
            List<DBOrderItem.RestaurantOrderItem> itemsInfo =
                    ListHelper.select(orderInfo.getItemsInfo(), new ListHelper.ItemDelegate<ItemInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(ItemInfo item) {
                    return new DBOrderItem.RestaurantOrderItem(item, 0);
                }
            });
            mOrderItems.addAll(itemsInfo);

            List<DBOrderItem.RestaurantOrderItem> discountsInfo =
                    ListHelper.select(orderInfo.getDiscountsInfo(), new ListHelper.ItemDelegate<DiscountInfo, DBOrderItem.RestaurantOrderItem>() {
                @Override
                public DBOrderItem.RestaurantOrderItem getItem(DiscountInfo item) {
                    return new DBOrderItem.RestaurantOrderItem(item, 2);
                }
            });
            mOrderItems.addAll(discountsInfo);

            return mOrderItems;
        }

        @Override
        public void notifyDataSetChanged() {
            // The cache is cleared before the base call, so the list's following getCount and
            // getItem calls rebuild the rows from the current order.
            mOrderItems = null;
            super.notifyDataSetChanged();
        }

        @Override
        public int getViewTypeCount() {
            // Item types must be below this count; 3 covers the values 0 and 2 used here.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            return getItem(position).itemType;
        }

        @Override
        public boolean isItemViewTypePinned(int viewType) {
            // No view type is pinned, so no row sticks to the top while scrolling.
            return false;
        }

        @Override
        public int getCount() {
            return getOrderItems().size();
        }

        @Override
        public DBOrderItem.RestaurantOrderItem getItem(int position) {
            return getOrderItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflateViews(parent);
            }

            // A recycled view may still hold text from an earlier row, so every text field is set
            // on each bind.
            boolean isDiscountView = getItemViewType(position) == 2;
            ViewHolder holder = (ViewHolder) view.getTag();

            DBOrderItem.RestaurantOrderItem restaurantOrderItem = getItem(position);
            if (isDiscountView) {
                DiscountInfo discountInfo = (DiscountInfo) restaurantOrderItem.item;
                holder.productNameTextView.setText(discountInfo.getName());
                holder.totalTextView.setText(Money.formatCurrency(discountInfo.getAmount()));
                // Discount rows have no quantity or description, so these are cleared to keep old
                // text out of a reused view.
                holder.quantityTextView.setText(null);
                holder.descriptionTextView.setText(null);
            } else {
                ItemInfo item = (ItemInfo) restaurantOrderItem.item;
                // The product name and unit price are shown on two lines in one text view.
                holder.productNameTextView.setText(String.format("%s\n%s", item.getProductName(), item.getProductPrice()));
                holder.quantityTextView.setText(item.getQuantity());
                holder.totalTextView.setText(item.getTotal());
                holder.descriptionTextView.setText(item.getDescription());
            }

            // The description line is hidden when its text is empty, which is always the case for
            // discount rows.
            int extendedDescriptionVisibility = holder.descriptionTextView.getText().length() > 0 ? View.VISIBLE : View.GONE;
            holder.descriptionTextView.setVisibility(extendedDescriptionVisibility);

            // The background is reset to transparent on each bind, so a reused view shows no
            // earlier background color.
            view.setBackgroundColor(Color.TRANSPARENT);

            return view;
        }

        private View inflateViews(final ViewGroup parent)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_customer_display_order_item, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.productNameTextView = (TextView)view.findViewById(R.id.productNameTextView);
            holder.descriptionTextView = (TextView)view.findViewById(R.id.extendedDescriptionTextView);
            holder.quantityTextView = (TextView)view.findViewById(R.id.quantityTextView);
            holder.totalTextView = (TextView)view.findViewById(R.id.totalTextView);
            holder.multiplyTextView = (TextView)view.findViewById(R.id.multiplyTextView);

            view.setTag(holder);

            return view;
        }

        protected class ViewHolder {
            TextView productNameTextView;
            TextView multiplyTextView;
            public TextView quantityTextView;
            public TextView descriptionTextView;
            public TextView totalTextView;

        }
    }
}
