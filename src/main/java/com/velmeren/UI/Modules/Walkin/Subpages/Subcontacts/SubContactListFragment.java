/*
 * Shows the sub-contacts of one main customer as a checkable list, with the main customer pinned
 * as a header row that uses the same row layout. The caller sets the main customer and the
 * selection list. onCreateView builds the list and the navigation buttons, getCursorRequest
 * queries the ids of child customers, and bindView loads each customer and passes it to
 * bindCustomer, which also fills the header. Checking a row adds that customer to the selection
 * list or removes it, and any DBCustomer data-change broadcast reloads the rows. Cancel, add and
 * edit actions are forwarded to the EventListener.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.Subcontacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.Model;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

public class SubContactListFragment extends CursorFragment {
    public interface EventListener extends ICFragment.EventListener {
        void onCancelButtonPressed();
        void onAddSubContact();
        void onEditSubContact(DBCustomer customer);
    }

    /**
     * Parent whose children are listed. Its id and mobileId feed the query, so it must be set
     * before the cursor is requested.
     */
    private DBCustomer mMainCustomer;
    /**
     * Selected customers, matched with equals. The row checkboxes change this list, and each
     * checkbox's state is read from it when a row is bound.
     */
    private List<DBCustomer> mSelectedCustomers = new ArrayList<>();
    private ListView mListView;
    private View mMainCustomerHeaderView;

    public DBCustomer getMainCustomer() {
        return mMainCustomer;
    }

    /**
     * Rebinds the header at once if the view exists; otherwise onViewCreated binds it later.
     */
    public void setMainCustomer(DBCustomer mainCustomer) {
        mMainCustomer = mainCustomer;
        invalidateHeaderView();
    }

    public List<DBCustomer> getSelectedCustomers() {
        return mSelectedCustomers;
    }

    /**
     * Keeps the given list object itself, so checkbox changes add to and remove from the caller's
     * list.
     */
    public void setSelectedCustomers(List<DBCustomer> selectedCustomers) {
        mSelectedCustomers = selectedCustomers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sub_customer_list, container, false);

        mListView = rootView.findViewById(R.id.listView);

        getNavigationItem().setTitle(R.string.walk_in_sub_contacts_list_title);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onCancelButtonPressed();
                }
            }
        });
        getNavigationItem().setLeftButton(cancelButton);
        getNavigationItem().setLeftPaddingDimenRes(R.dimen.small_content_padding);

        Button addSubCustomerButton = new Button(getActivity(), null, R.attr.ic_theme_textactionbutton_style);
        addSubCustomerButton.setText(DBFormFieldSettings.getSubContactsTitle());
        // Caps the button at 150 dp, converted to pixels for the device's density, since its text
        // comes from form settings.
        addSubCustomerButton.setMaxWidth(GraphicsHelper.dpToPx(getActivity(), 150.0f));
        addSubCustomerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventListener listener = getListener();
                if (listener != null) {
                    listener.onAddSubContact();
                }
            }
        });
        getNavigationItem().setRightButton(addSubCustomerButton);
        getNavigationItem().setRightPaddingDimenRes(R.dimen.page_content_padding);

        // Inflated without a parent because the ListView attaches it as a header. It reuses the
        // row layout so bindCustomer can fill it like any row.
        mMainCustomerHeaderView = inflater.inflate(R.layout.item_sub_customer_list, null, false);
        mListView.addHeaderView(mMainCustomerHeaderView);

        return rootView;
    }

    @Override
    protected void observeBroadcasts(boolean start) {
        super.observeBroadcasts(start);

        // Registers the receiver when start is true and unregisters it when false. While
        // registered, every change to any DBCustomer reloads the list.
        BroadcastManager.observeBroadcast(
                start,
                SyncableEntity.getDataDidChangeEventName(DBCustomer.class),
                mCustomersChanged);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The header may have been skipped in setMainCustomer because no view existed yet.
        invalidateHeaderView();
    }

    @Override
    protected CursorRequest getCursorRequest() {
        DBCustomer mainCustomer = getMainCustomer();

        // Matches non-deleted children linked either by server id or by mobile id. For example, a
        // main customer with id 12 matches rows whose parentCustomerId is 12 even if their
        // parentCustomerMobileId differs.
        String sql = "isDeleted == 0 AND (parentCustomerId = ? OR parentCustomerMobileId = ?)";

        // Only _ID is selected, and rows are ordered by fullName ignoring case. bindView then
        // loads each full model by that id.
        return new CursorRequest(
                DBCustomer.class,
                new String[]{BaseColumns._ID},
                sql,
                new String[]{String.valueOf(mainCustomer.id), String.valueOf(mainCustomer.mobileId)},
                "fullName COLLATE NOCASE");
    }

    @Override
    protected AdapterView getAdapterView() {
        return mListView;
    }

    private BroadcastReceiver mCustomersChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadData();
        }
    };

    /**
     * Does nothing until both the view and the header exist. It runs on a main-customer change, on
     * view creation and on every checkbox toggle.
     */
    private void invalidateHeaderView() {
        if (getView() != null && mMainCustomerHeaderView != null) {
            bindCustomer(mMainCustomerHeaderView, mMainCustomer);
        }
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_sub_customer_list, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        DBCustomer customer = Model.load(DBCustomer.class,
                cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
        bindCustomer(view, customer);
    }

    private void bindCustomer(View view, final DBCustomer customer) {
        // Returns without binding for a null customer, such as the header before a main customer
        // is set.
        if (customer == null) {
            return;
        }

        String fullName = NameFormatter.formatMaskedFullName(customer.firstName, customer.lastName);
        // Requires a main customer to be set. The header, which is bound with the main customer,
        // therefore gets the "(main)" suffix.
        if (getMainCustomer().equals(customer)) {
            fullName += " (main)";
        }

        TextView titleTextView = view.findViewById(R.id.customer_title);
        MaterialGlyphButton editButton = view.findViewById(R.id.edit_sub_contact_item);
        final MaterialCheckBox customerCheckBox = view.findViewById(R.id.customer_check_box);
        ImageTextPlaceholderView imagePlaceholderView = view.findViewById(R.id.customer_icon);

        // Clearing the image first stops a recycled row from keeping the previous customer's
        // picture when this customer has no imageUrl.
        imagePlaceholderView.getImageView().setImageUrl(null, null);

        if (customer.imageUrl != null) {
            imagePlaceholderView.getImageView().setImageUrl(customer.imageUrl, ImageLoadingManager.getImageLoader());
        }

        imagePlaceholderView.setPlaceholderTextSize(21);
        imagePlaceholderView.setPlaceholderText(customer.getInitials());

        titleTextView.setText(fullName);

        // The old listener is removed before setChecked. Restoring the checked state on a recycled
        // row then does not call toggleCustomers for the previous customer or add this one a
        // second time.
        customerCheckBox.setOnCheckedChangeListener(null);
        customerCheckBox.setChecked(getSelectedCustomers().contains(customer));
        customerCheckBox.setOnCheckedChangeListener(new MaterialCheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(MaterialCheckBox checkBox, boolean isChecked) {
                toggleCustomers(isChecked, customer);
            }
        });

        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onEditSubContact(customer);
                }
            }
        });
    }

    /**
     * Adds the customer on check and removes the first equal entry on uncheck. It then rebinds the
     * header so the header's checkbox matches the current selection.
     */
    private void toggleCustomers(boolean isChecked, DBCustomer customer) {
        if (isChecked) {
            getSelectedCustomers().add(customer);
        } else {
            getSelectedCustomers().remove(customer);
        }

        invalidateHeaderView();
    }

    @Override
    public EventListener getListener() {
        // The host's listener must implement EventListener, or this cast throws
        // ClassCastException.
        return (EventListener) super.getListener();
    }
}
