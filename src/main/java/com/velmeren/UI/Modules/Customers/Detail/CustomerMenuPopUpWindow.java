/*
 * Pops up a menu of actions for one customer. At construction it inflates eleven buttons and hides
 * those ruled out by company settings, the customer's parent link and id, and current-employee
 * permissions, then sizes itself to what remains. A tap dismisses the window and routes to the
 * matching EventListener callback by comparing the sender with each stored button. The listener is
 * set separately and may be null. If the inflater or customer is missing, no content is ever set,
 * and without a current company the window is dismissed right after its content is set.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;

public class CustomerMenuPopUpWindow extends PopupWindow implements View.OnClickListener  {

    /**
     * There is one callback per button, eleven in all, each fired only from onClick.
     */
    public interface EventListener {
        void onAddMoneyPressed();
        void onCheckBalancePressed();
        void onCheckRewardsPressed();
        void onAddRewardsPressed();
        void onCheckStoreCreditPressed();
        void onAddStoreCreditPressed();
        void onEditProfilePressed();
        void onAddNotePressed();
        void onMakeSale();
        void onAddAppointmentPressed();
        void onAddSubContact();
    }

    /**
     * The customer is fixed at construction and read only while the buttons are set up.
     */
    private DBCustomer mCustomer;
    private Button mAddMoneyButton;
    private Button mCheckBalanceButton;
    private Button mCheckRewardsButton;
    private Button mAddRewardsButton;
    private Button mCheckStoreCreditButton;
    private Button mAddStoreCreditButton;
    private Button mEditProfileButton;
    private Button mAddNoteButton;
    private Button mAddAppointmentButton;
    private Button mMakeSaleButton;
    private Button mAddSubContactButton;

    private EventListener mListener;
    public EventListener getListener() {
        return mListener;
    }
    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * All visibility decisions happen once, here. Later changes to company settings or permissions
     * are not reflected until a new popup is built.
     */
    public CustomerMenuPopUpWindow(Context context, DBCustomer customer) {
        mCustomer = customer;
        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // These early returns leave the window with no content view and every button field null.
        if (inflater == null) return;
        if (mCustomer == null) return;

        // The layout is inflated with a null root because a popup has no parent view to attach to.
        @SuppressLint("InflateParams")
        View view = inflater.inflate(R.layout.popup_customer_menu, null, false);

        mAddMoneyButton = (Button) view.findViewById(R.id.add_money);
        mCheckBalanceButton = (Button) view.findViewById(R.id.check_balance);
        mCheckRewardsButton = (Button) view.findViewById(R.id.check_rewards);
        mAddRewardsButton = (Button) view.findViewById(R.id.add_rewards);
        mCheckStoreCreditButton = (Button) view.findViewById(R.id.check_store_credit);
        mAddStoreCreditButton = (Button) view.findViewById(R.id.add_store_credit);
        mEditProfileButton = (Button) view.findViewById(R.id.edit_profile);
        mAddNoteButton = (Button) view.findViewById(R.id.add_note);
        mAddAppointmentButton = (Button) view.findViewById(R.id.add_appointment);
        mMakeSaleButton = (Button) view.findViewById(R.id.make_sale);
        mAddSubContactButton = (Button) view.findViewById(R.id.add_sub_contact);

        // Every button shares this one listener, and onClick tells them apart by reference.
        mAddMoneyButton.setOnClickListener(this);
        mCheckBalanceButton.setOnClickListener(this);
        mCheckRewardsButton.setOnClickListener(this);
        mAddRewardsButton.setOnClickListener(this);
        mCheckStoreCreditButton.setOnClickListener(this);
        mAddStoreCreditButton.setOnClickListener(this);
        mEditProfileButton.setOnClickListener(this);
        mAddNoteButton.setOnClickListener(this);
        mAddAppointmentButton.setOnClickListener(this);
        mMakeSaleButton.setOnClickListener(this);
        mAddSubContactButton.setOnClickListener(this);

        // The content is set before the company check, so the dismiss below acts on a popup that
        // already has content.
        setContentView(view);

        DBCompany currentCompany = DBCompany.currentCompany();
        if (currentCompany == null || mCustomer == null) {
            this.dismiss();
            return;
        }

        // Booking stays visible only if all four hold: register-app config, booking enabled for
        // the company, permission 70 for the current user, and a business type other than
        // QuickServiceRestaurant. With "&", every operand is evaluated, including the permission
        // lookup.
        boolean isBookingEnabled = Settings.isRegisterAppConfig() &
                currentCompany.bookingEnabled &
                DBEmployee.hasPermissionForCurrentUser(70)
                & !(currentCompany.getBusinessType() == DBCompany.BusinessType.QuickServiceRestaurant);
        if (!isBookingEnabled) {
            mAddAppointmentButton.setVisibility(View.GONE);
        }

        // Here "allowed" simply means the customer has no parent. The same flag also gates the
        // money, rewards and store-credit buttons.
        boolean subContactsAllowed = !mCustomer.hasParent();
        if (!subContactsAllowed || !currentCompany.houseAccountEnabled) {
            mAddMoneyButton.setVisibility(View.GONE);
            mCheckBalanceButton.setVisibility(View.GONE);
        }

        // Rewards additionally need a saved customer id and a built-in loyalty program.
        if (!subContactsAllowed || mCustomer.id == null || !DBLoyaltyProgram.isBuiltIn()) {
            mCheckRewardsButton.setVisibility(View.GONE);
            mAddRewardsButton.setVisibility(View.GONE);
        }

        if (!subContactsAllowed || mCustomer.id == null || !currentCompany.storeCreditEnabled) {
            mCheckStoreCreditButton.setVisibility(View.GONE);
            mAddStoreCreditButton.setVisibility(View.GONE);
        }

        // Editing the profile depends only on permission 17.
        if (!DBEmployee.hasPermissionForCurrentUser(17)) {
            mEditProfileButton.setVisibility(View.GONE);
        }

        // The title is set even when the button is hidden further down.
        mAddSubContactButton.setText(DBFormFieldSettings.getSubContactsTitle());

        // This swaps only the label; the same onCheckBalancePressed callback still fires.
        if (currentCompany.autoBalancePayLaterTransactions) {
            mCheckBalanceButton.setText(R.string.check_outstanding_balance);
        }

        // The button is shown only for top-level customers of Service businesses. Both visible and
        // gone are set explicitly, so the layout's default does not matter.
        boolean hasSubContactsSupport = subContactsAllowed && currentCompany.getBusinessType() == DBCompany.BusinessType.Service;
        mAddSubContactButton.setVisibility(hasSubContactsSupport ? View.VISIBLE : View.GONE);

        // Size the popup window to fit its content
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // Measuring happens after every visibility change, so GONE buttons take no space in the
        // popup's width and height.
        setWidth(view.getMeasuredWidth());
        setHeight(view.getMeasuredHeight());

        // Focusable plus outside-touchable with a background drawable lets the popup close when
        // the user touches outside it.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View sender) {
        // Dismissing first means the menu closes on every tap, even when no listener is set.
        this.dismiss();

        if (getListener() == null) return;

        // A sender that matches none of the buttons falls through without any callback.
        if (sender == mAddMoneyButton) {
            getListener().onAddMoneyPressed();
        } else if (sender == mCheckBalanceButton) {
            getListener().onCheckBalancePressed();
        } else if (sender == mCheckRewardsButton) {
            getListener().onCheckRewardsPressed();
        } else if (sender == mAddRewardsButton) {
            getListener().onAddRewardsPressed();
        } else if (sender == mCheckStoreCreditButton) {
            getListener().onCheckStoreCreditPressed();
        } else if (sender == mAddStoreCreditButton) {
            getListener().onAddStoreCreditPressed();
        } else if (sender == mEditProfileButton) {
            getListener().onEditProfilePressed();
        } else if (sender == mAddNoteButton) {
            getListener().onAddNotePressed();
        } else if (sender == mAddAppointmentButton) {
            getListener().onAddAppointmentPressed();
        } else if (sender == mMakeSaleButton) {
            getListener().onMakeSale();
        } else if (sender == mAddSubContactButton) {
            getListener().onAddSubContact();
        }

    }

}
