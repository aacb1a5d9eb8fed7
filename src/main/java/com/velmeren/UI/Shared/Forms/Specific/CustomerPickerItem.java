/*
 * A DBCustomer-valued item that shows the customer's full name. A tap, when the item is editable
 * and its navigation fragment still exists, starts editing and pushes a CustomerListFragment
 * titled with the item's title and with this item as its listener. Selecting a customer sets the
 * value, pops the list and ends editing. The navigation fragment is held weakly, so if it is gone,
 * taps do nothing and the pop is skipped.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.ref.WeakReference;

/**
 * A customer field: a tap opens the customer list in the navigation it lives in; the customer
 * picked there becomes the value and the list closes.
 */
public class CustomerPickerItem extends TitleValueFormItem<DBCustomer> implements View.OnClickListener, CustomerListFragment.EventListener {

    private TextView mValueTextView;
    /**
     * A weak reference, so the item does not keep the navigation fragment alive.
     */
    private WeakReference<NavigationFragment> mNavigationFragment;

    public CustomerPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_view;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        setOnClickListener(this);
    }

    public void setNavigationFragment(NavigationFragment navigationFragment) {
        mNavigationFragment = navigationFragment == null ? null : new WeakReference<>(navigationFragment);
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();
        if (mValueTextView == null) return;
        // A null customer clears the text.
        mValueTextView.setText(getValue() == null ? null : getValue().getFullName());
    }

    @Override
    public void onClick(View view) {
        NavigationFragment navigationFragment = mNavigationFragment == null ? null : mNavigationFragment.get();
        // An ignored tap sends no start-editing event.
        if (!isInEditableState() || navigationFragment == null) return;

        notifyListenerOfStartEditing();
        CustomerListFragment customerListFragment = new CustomerListFragment();
        customerListFragment.getNavigationItem().setTitle(getTitle());
        customerListFragment.setListener(this);
        navigationFragment.pushFragmentAnimated(customerListFragment, true);
    }

    @Override
    public void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer) {
        // The value is set before the list is popped, and end of editing is reported last.
        setValue(customer);
        NavigationFragment navigationFragment = mNavigationFragment == null ? null : mNavigationFragment.get();
        if (navigationFragment != null) {
            navigationFragment.popFragmentAnimated(true);
        }
        notifyListenerOfEndEditing();
    }
}
