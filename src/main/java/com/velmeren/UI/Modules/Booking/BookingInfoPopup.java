/*
 * Shows a popup with one booking's times, service, price, provider, status, customer and customer
 * alerts, along with action buttons that depend on the booking's status. setBooking and
 * onViewCreated both call invalidateView, which does nothing until both a view and a booking
 * exist, so the two calls may come in either order. Button clicks are passed to the EventListener
 * and usually dismiss the popup. Customer alerts are first drawn from local data, then refreshed
 * after a sync finishes and again whenever a customer-note change is broadcast.
 */
package com.velmeren.UI.Modules.Booking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBBookingResources;
import com.velmeren.DB.Models.DBBookingRetentionType;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerNote;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.ProgressCallback;
import com.velmeren.R;
import com.velmeren.Syncronization.Managers.CustomerNotesSyncManager;
import com.velmeren.UI.Modules.Booking.Questionnaire.CustomerAnswersPopupFragment;
import com.velmeren.UI.Modules.Customers.CustomerDetailPopup;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class BookingInfoPopup extends PopupFragment implements View.OnClickListener {

    /**
     * These are fractions of the display the popup occupies: half the width here and 70% of the
     * height below.
     */
    @Override
    protected float getDisplayWidthPercent() {
        return 0.5f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7f;
    }

    /**
     * The popup performs none of these actions itself. onClick calls the matching method and then,
     * in most cases, dismisses the popup.
     */
    public interface EventListener {
        void onCheckIn();
        void onStartService();
        void onCheckOutNow();
        void onAddToCart();
        void onMoreOptionsShow();
    }

    private TextView mBookingStartTextView;
    private TextView mBookedDateTextView;
    private TextView mBookedByTextView;
    private TextView mBookingStatusTextView;
    private MaterialGlyphView mBookingStatusMaterialIcon;
    private TextView mBookingEmployeePreferenceTextView;
    private MaterialGlyphView mBookingEmployeePreferenceIcon;
    private LinearLayout mBookingParametersLayout;
    private LinearLayout mCustomerAnswersContainer;
    private ViewGroup mCustomerInfoLayout;
    private ViewGroup mParentCustomerInfoLayout;
    private ImageTextPlaceholderView mCustomerIcon;
    private TextView mCustomerEmailTextView;
    private Button mCustomerNameButton;
    private Button mParentCustomerNameButton;
    private View mAlertsProgress;
    private TextView mAlertsTextView;
    private View mCloseButton;
    private View mMoreOptionsButton;
    private View mCheckInButton;
    private View mStartServiceButton;
    private View mCheckOutLayout;
    private View mCheckOutNowButton;
    private View mAddToCartButton;

    private EventListener mEventListener;
    private DBBooking mBooking;

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    public DBBooking getBooking() {
        return mBooking;
    }

    /**
     * If the view already exists, this refreshes it at once. Otherwise the refresh happens later,
     * in onViewCreated.
     */
    public void setBooking(DBBooking booking) {
        mBooking = booking;
        invalidateView();
    }

    /**
     * Adds a receiver for customer-note data changes on top of the base class's observations. The
     * event name is derived from the DBCustomerNote class.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe, mNotesChangesReceiver,
                SyncableEntity.getDataDidChangeEventName(DBCustomerNote.class));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is assigned here. invalidateView and invalidateAlerts depend on these
        // fields, which is why they check for a view or a null field before using them.
        View view = inflater.inflate(R.layout.fragment_booking_info, null, false);

        mBookingStartTextView = view.findViewById(R.id.booking_start_text_view);
        mBookedDateTextView = view.findViewById(R.id.booked_date_text_view);
        mBookedByTextView = view.findViewById(R.id.booked_by_text_view);
        mBookingStatusTextView = view.findViewById(R.id.booking_status_text_view);
        mBookingStatusMaterialIcon = view.findViewById(R.id.booking_status_material_icon);
        mBookingEmployeePreferenceTextView = view.findViewById(R.id.employee_preference_text_view);
        mBookingEmployeePreferenceIcon = view.findViewById(R.id.employee_preference_icon);
        mBookingParametersLayout = view.findViewById(R.id.booking_parameters_layout);
        mCustomerAnswersContainer = view.findViewById(R.id.customer_answers_container);
        mCustomerInfoLayout = view.findViewById(R.id.customer_info_layout);
        mCustomerIcon = view.findViewById(R.id.customer_icon);
        mCustomerEmailTextView = view.findViewById(R.id.customer_email_text_view);
        mCustomerNameButton = view.findViewById(R.id.customer_name_button);
        mParentCustomerInfoLayout = view.findViewById(R.id.parent_customer_info_layout);
        mParentCustomerNameButton = view.findViewById(R.id.parent_customer_name_button);
        mAlertsProgress = view.findViewById(R.id.alerts_progress);
        mAlertsTextView = view.findViewById(R.id.alerts_text_view);
        mCheckInButton = view.findViewById(R.id.check_in_button);
        mStartServiceButton = view.findViewById(R.id.start_service_button);
        mCheckOutLayout = view.findViewById(R.id.check_out_layout);
        mCheckOutNowButton = view.findViewById(R.id.check_out_now_button);
        mAddToCartButton = view.findViewById(R.id.add_to_cart_button);
        mCloseButton = view.findViewById(R.id.close_button);
        mMoreOptionsButton = view.findViewById(R.id.more_button);

        mCloseButton.setOnClickListener(this);
        mMoreOptionsButton.setOnClickListener(this);
        mCheckInButton.setOnClickListener(this);
        mStartServiceButton.setOnClickListener(this);
        mCheckOutNowButton.setOnClickListener(this);
        mAddToCartButton.setOnClickListener(this);
        mCustomerAnswersContainer.setOnClickListener(this);

        return view;
    }

    @Override
    public void onClick(View view) {
        // While no listener is set, every click is ignored and the popup stays open.
        if (mEventListener == null) {
            return;
        }

        // Clicks dismiss the popup by default, and only the check-out-now button keeps it open.
        // The close button has no branch of its own and reaches dismiss through this default.
        boolean shouldClose = true;

        if (view == mMoreOptionsButton) {
            mEventListener.onMoreOptionsShow();
        }

        if (view == mCheckInButton) {
            mEventListener.onCheckIn();
        }

        if (view == mStartServiceButton) {
            mEventListener.onStartService();
        }

        if (view == mCheckOutNowButton) {
            mEventListener.onCheckOutNow();
            shouldClose = false;
        }

        if (view == mAddToCartButton) {
            mEventListener.onAddToCart();
        }

        if (view == mCustomerAnswersContainer) {
            // The answers popup is shown on the fragment manager rather than the child manager, so
            // it is not nested in this popup, which dismisses itself right afterwards.
            CustomerAnswersPopupFragment fragment  = new CustomerAnswersPopupFragment();
            fragment.setBooking(getBooking());
            PopupFragment.show(getFragmentManager(), fragment);
        }

        if (shouldClose) {
            dismiss();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    private void invalidateView() {
        DBBooking booking = getBooking();
        // Covers a call from setBooking before the view exists, and a view created before any
        // booking was set.
        if (getView() == null || booking == null) {
            return;
        }

        DBEmployee employee = booking.getEmployee();
        DBProductService service = booking.getProductService();
        DBEmployeeService employeeService = booking.getEmployeeService();
        DBBookingRetentionType bookingRetentionType = booking.getRetentionType();
        DBBookingResources bookingResources = booking.getResource();
        DBCustomerNote customerNote = booking.getCustomerNote();

        // Passed to every attribute row so that blocked-time bookings show only the rows flagged
        // as time-related.
        boolean isBlockedTimeBooking = (booking.statusId == DBBooking.BookingStatus.Blocked.getId());

        long duration = booking.getDurationTime();
        String bookingDuration = String.format("%s - %s (%s)",
                LocalizationManager.formatDate(booking.startDate, 1),
                LocalizationManager.formatDate(booking.endDate, 1),
                formatDuration(duration));

        // Built only when both original dates are set. Its presence also switches the label of the
        // current-time row from booking_info_time to booking_info_service_time.
        String originalBookingDate = null;
        if (booking.originalStartDate != null && booking.originalEndDate != null) {
            originalBookingDate = String.format("%s - %s",
                    LocalizationManager.formatDate(booking.originalStartDate, 1),
                    LocalizationManager.formatDate(booking.originalEndDate, 1)
            );
        }

        String nameEmp = null;
        if (employee != null) {
            nameEmp = employee.fullName;
        }
        String name = null;
        if (bookingRetentionType != null) {
            name = bookingRetentionType.bookingTypeName;
        }
        String resName = null;
        if (bookingResources != null) {
            resName = bookingResources.name;
        }

        String price = null;
        if (employeeService != null) {
            price = Money.formatCurrency(employeeService.getPrice());
        }

        String serviceName = null;
        if (service != null) {
            serviceName = service.name;
        }

        String notes = null;
        if (customerNote != null) {
            notes = customerNote.note;
        }
        // Rows are cleared before being re-added so that repeated invalidation does not duplicate
        // them. The order of the calls below sets the order of the rows.
        mBookingParametersLayout.removeAllViews();
        // The third argument marks a row as time-related. Service, price and retention type are
        // false, so they are hidden for blocked time, while times, provider, notes and resource
        // stay visible.
        addToBookingAttrsIfNotNullAndBlockTime(R.string.service, serviceName, false, isBlockedTimeBooking);
        addToBookingAttrsIfNotNullAndBlockTime(R.string.product_price, price, false, isBlockedTimeBooking);
        if(originalBookingDate != null) {
            addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_original_time, originalBookingDate, true, isBlockedTimeBooking);
        }
        addToBookingAttrsIfNotNullAndBlockTime((originalBookingDate != null) ? R.string.booking_info_service_time : R.string.booking_info_time, bookingDuration, true, isBlockedTimeBooking);
        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_service_provider, nameEmp, true, isBlockedTimeBooking);
        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_info_retention_type, name, false, isBlockedTimeBooking);
        addToBookingAttrsIfNotNullAndBlockTime(R.string.notes, notes, true, isBlockedTimeBooking);
        addToBookingAttrsIfNotNullAndBlockTime(R.string.booking_resource, resName, true, isBlockedTimeBooking);

        mBookingStartTextView.setText(LocalizationManager.formatDate(booking.startDate, 23));
        mBookedDateTextView.setText(LocalizationManager.formatDate(booking.creationDate, 131092));

        DBEmployee createdBy = booking.getSalesPerson();
        // When there is no sales person, the booked-by text is left as it was rather than cleared.
        if (createdBy != null && createdBy.fullName != null) {
            mBookedByTextView.setText(String.format(LocalizationManager.getString(R.string.booked_by), createdBy.fullName));
        }

        // With a null status, the icon, text and action-button visibilities all keep their
        // previous state.
        DBBooking.BookingStatus status = booking.getStatus();
        if (status != null) {
            mBookingStatusMaterialIcon.setIcon(status.getIconId());
            mBookingStatusTextView.setText(status.toString());

            // The conditions are mutually exclusive. CheckedIn shows only start service, InService
            // shows only check out, CheckedOut and Blocked show no action, and every other status
            // shows only check in.
            boolean showCheckInAction = (status != DBBooking.BookingStatus.CheckedIn &&
                    status != DBBooking.BookingStatus.CheckedOut &&
                    status != DBBooking.BookingStatus.InService &&
                    status != DBBooking.BookingStatus.Blocked);
            boolean showStartServiceButton = (status == DBBooking.BookingStatus.CheckedIn);
            boolean showCheckOutButton = (status == DBBooking.BookingStatus.InService);

            mCheckInButton.setVisibility(showCheckInAction ? View.VISIBLE : View.GONE);
            mStartServiceButton.setVisibility(showStartServiceButton ? View.VISIBLE : View.GONE);
            mCheckOutLayout.setVisibility(showCheckOutButton ? View.VISIBLE : View.GONE);
        }

        // employeePreference is a nullable Boolean. A null value hides both views, while true or
        // false selects the filled or the outlined favourite icon and the matching text.
        boolean isEmployeePreference = booking.employeePreference != null;
        if (isEmployeePreference) {
            int preferenceIcon = booking.employeePreference ? R.string.ic_favorite : R.string.ic_favorite_border;
            int preferenceTextRes = booking.employeePreference ? R.string.booking_info_employee_preference : R.string.booking_info_employee_no_preference;

            mBookingEmployeePreferenceIcon.setIcon(preferenceIcon);
            mBookingEmployeePreferenceTextView.setText(preferenceTextRes);
        }

        mBookingEmployeePreferenceIcon.setVisibility(isEmployeePreference ? View.VISIBLE : View.GONE);
        mBookingEmployeePreferenceTextView.setVisibility(isEmployeePreference ? View.VISIBLE : View.GONE);

        mCustomerAnswersContainer.setVisibility(booking.hasCustomerAnswers() ? View.VISIBLE : View.GONE);

        final DBCustomer customer = booking.getCustomer();
        if (customer != null) {
            mCustomerInfoLayout.setVisibility(View.VISIBLE);
            mCustomerIcon.setPlaceholderText(customer.getInitials());
            if (customer.imageUrl != null) {
                mCustomerIcon.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
            }
            // Without permission 15 for the current user, the customer's name and contact info are
            // shown masked. The same flag applies to the parent customer's name.
            final boolean maskData = !DBEmployee.hasPermissionForCurrentUser(15);
            mCustomerNameButton.setText(customer.getFullName(maskData, false));
            mCustomerEmailTextView.setText(customer.getContactInfo(maskData));

            // Shared by the icon and the name button. It opens the customer details as a child
            // popup of this one.
            View.OnClickListener showCustomerDetail = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomerDetailPopup.show(BookingInfoPopup.this.getChildFragmentManager(), customer);
                }
            };

            mCustomerIcon.setOnClickListener(showCustomerDetail);
            mCustomerNameButton.setOnClickListener(showCustomerDetail);

            // Alerts are drawn immediately from what is stored locally. A sync then runs, and its
            // success callback redraws them.
            invalidateAlerts(customer);
            requestAlertsUpdate(customer);

            // Re-evaluated on every invalidation, so the parent row is hidden again when the
            // customer has no parent customer.
            final DBCustomer parentCustomer = customer.getParentCustomer();
            boolean hasParentCustomer = (parentCustomer != null);
            mParentCustomerInfoLayout.setVisibility(hasParentCustomer ? View.VISIBLE : View.GONE);
            if (hasParentCustomer) {
                mParentCustomerNameButton.setText(parentCustomer.getFullName(maskData));
                mParentCustomerNameButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CustomerDetailPopup.show(BookingInfoPopup.this.getChildFragmentManager(), parentCustomer);
                    }
                });
            }
        } else {
            mCustomerInfoLayout.setVisibility(View.GONE);
            // Alerts belong to the customer, so they are hidden along with the customer section.
            mAlertsTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Only the alerts text is redrawn, not the whole popup. A booking without a customer passes
     * null, which invalidateAlerts ignores.
     */
    private final BroadcastReceiver mNotesChangesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBBooking booking = getBooking();
            if (booking == null) {
                return;
            }

            DBCustomer customer = booking.getCustomer();
            invalidateAlerts(customer);
        }
    };

    /**
     * The callback is wrapped in a ProgressCallback together with mAlertsProgress. A failed sync
     * is reported through ICAlertDialog and leaves the locally drawn alerts in place.
     */
    private void requestAlertsUpdate(final DBCustomer customer) {

        Callback<Unit> syncCustomerCallback = new Callback<Unit>() {
            @Override
            public void onSuccess(Unit result) {
                invalidateAlerts(customer);
            }

            @Override
            public void onError(Exception error) {
                ICAlertDialog.reportException(error);
            }
        };

        ProgressCallback<Unit> progressCallback = new ProgressCallback<>(syncCustomerCallback, mAlertsProgress);
        CustomerNotesSyncManager.Companion.syncCustomerAlerts(customer, progressCallback);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When the popup is destroyed, stop is called on the manager returned by
        // getCustomerNotesSyncManager.
        CustomerNotesSyncManager.Companion.getCustomerNotesSyncManager().stop();
    }

    private void invalidateAlerts(DBCustomer customer) {
        // mAlertsTextView is null until onCreateView runs. This guard lets the broadcast receiver
        // and the sync callback call this method at any time.
        if (mAlertsTextView == null || customer == null) {
            return;
        }
        String alerts = DBCustomerNote.getFormattedCustomerAlerts(customer);
        mAlertsTextView.setText(alerts);
        // An empty or null alert string hides the text view instead of leaving an empty row.
        mAlertsTextView.setVisibility(TextUtils.isEmpty(alerts) ? View.GONE : View.VISIBLE);
    }

    /**
     * Whole hours and leftover whole minutes are joined with a space, and seconds are truncated.
     * For example, 5,430,000 ms is 5430 s, giving 1 hour and 30 minutes, which becomes "1 h 30
     * min". 7,200,000 ms gives "2 h". Any duration under a minute, and the -1 value, give an empty
     * string.
     */
    private String formatDuration(long durationMillis) {
        if(durationMillis == -1) return "";
        long duration = durationMillis/1000;
        int hours = (int)((duration)/3600);
        int minutes = (int) ((duration % 3600)/60);

        List<String> components = new ArrayList<String>();
        if(hours > 0) {
            components.add(String.format("%d h", hours));
        }
        if(minutes > 0) {
            components.add(String.format("%d min",minutes));
        }
        return TextUtils.join(" ", components);
    }

    private void addToBookingAttrsIfNotNullAndBlockTime(int titleRes, String value, boolean time, boolean isBlockedTime){
        // A null or empty value adds no row at all.
        if(!TextUtils.isEmpty(value)) {
            // Blocked-time bookings only show time-related attributes
            if ((isBlockedTime && time) || (!isBlockedTime)) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());
                // Each row is inflated without a parent and then added to the layout. Its title is
                // the localized string followed by a colon.
                View itemView = inflater.inflate(R.layout.item_booking_attirute, null);

                TextView titleTextView = itemView.findViewById(R.id.title_text_view);
                TextView attrTextView = itemView.findViewById(R.id.attribute_text_view);
                titleTextView.setText(LocalizationManager.getString(titleRes) + ":");
                attrTextView.setText(value);

                mBookingParametersLayout.addView(itemView);
            }
        }
    }
}
