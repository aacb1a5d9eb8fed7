/*
 * Shows the local customer table as a searchable list in which each customer's children sort
 * directly under their parent, with an optional filter that decides which columns the typed text
 * is matched against. Typed text becomes a SQL selection in searchSelectionFromSearchString, which
 * getDataCursor wraps so that a match on any family member brings in the whole family. When
 * nothing local fits, the search button sends a server search, and its callback reruns the local
 * query. The chosen filter is saved in Settings and broadcast so that other instances follow it.
 * While a default customer is set, the field shows that customer's name and the list is pinned to
 * that record until the field gains focus or is cleared.
 */
package com.velmeren.UI.Modules.Customers.List;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.ImageTextPlaceholderView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomerListFragment extends RemoteSearchCursorFragment {
    /**
     * Key used both for the saved filter value in Settings and for the serializable filter extra
     * on the change broadcast.
     */
    private static final String CUSTOMER_SEARCH_FILTER = "CUSTOMER_SEARCH_FILTER";
    private static final String CUSTOMER_SEARCH_FILTER_CHANGED = "CUSTOMER_SEARCH_FILTER_CHANGED";

    /**
     * The row a tap has selected; bindView compares each row's mobileId with it to set the checked
     * state, so it survives rebinding and cursor reloads.
     */
    protected DBCustomer mSelectedCustomer;
    private ClearableEditText mSearchEditText;
    private OptionFormItem mSearchFilterItem;
    /**
     * When false, bindView leaves the subtitle untouched, so rows show no phone or email.
     */
    private boolean mShowCustomersPhone = true;
    private boolean mShowSearchFilter = true;
    private CustomersWebSearchListener mWebSearchListener;
    /**
     * While non-null, the field shows this customer's full name, the selection matches only its id
     * or mobileId, phone reformatting is off and the server search button is disabled.
     */
    private DBCustomer mDefaultCustomer;

    /**
     * Returns the text unchanged, so the phone filter can use a numeric-password input type for
     * its keypad while the digits still show as typed.
     */
    private TransformationMethod mPhoneTransformationMethod = new TransformationMethod() {
        @Override
        public CharSequence getTransformation(CharSequence charSequence, View view) {
            return charSequence;
        }

        @Override
        public void onFocusChanged(View view, CharSequence charSequence, boolean b, int i, Rect rect) {
        }
    };

    private final TextWatcher mPhoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        // Reformats the whole field on every change, but only under the Phone filter with no
        // default customer; setSearchText detaches this watcher while writing, otherwise writing
        // the formatted text would fire this method again.
        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (mDefaultCustomer == null && getSelectedSearchFilter() == CustomerSearchTask.SearchFilter.Phone) {
                String formattedNumber = LocalizationManager.formatPhoneNumber(charSequence.toString());
                setSearchText(formattedNumber);
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    private FormItem.EventListener mSearchFilterItemListener = new FormItem.EventListener() {
        @Override
        public void onFormItemStartEditing(FormItem item) {
        }

        @Override
        public void onFormItemEndEditing(FormItem item) {
        }

        // Adjusts the keyboard to the new filter, saves the filter's numeric value so
        // invalidateSearchFilter can restore it later, and broadcasts it so other list instances
        // switch too.
        @Override
        public void onFormItemValueChanged(FormItem item, Object newValue) {
            CustomerSearchTask.SearchFilter searchFilter = (CustomerSearchTask.SearchFilter) newValue;
            switch (searchFilter) {
                case Email:
                    mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    break;
                case Phone:
                    mSearchEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    mSearchEditText.setTransformationMethod(mPhoneTransformationMethod);
                    // The numeric password input type can change the typeface, so it is reset to
                    // the default here.
                    mSearchEditText.setTypeface(Typeface.DEFAULT);
                    break;
                case CustomerCode:
                case Name:
                case All:
                    mSearchEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                default:
                    break;
            }
            mSearchEditText.setHint(getSearchHint());
            Settings.putInt(CUSTOMER_SEARCH_FILTER, searchFilter.value);

            // Broadcast an intent to notify about the change
            Intent intent = new Intent(CUSTOMER_SEARCH_FILTER_CHANGED);
            intent.putExtra(CUSTOMER_SEARCH_FILTER, searchFilter);
            BroadcastManager.sendBroadcast(intent);

            mSearchFilterItem.setTag(searchFilter);
        }

        @Override
        public void onFormItemVisibilityChanged(FormItem item, boolean visible) {
        }
    };

    /**
     * Tapping the selected customer again clears the selection and unchecks the row, and the
     * listener then gets null; any failed lookup (no listener, no cursor, missing _id column or no
     * stored row) ends without calling the listener.
     */
    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            EventListener listener = getListener();
            if (listener == null) {
                return;
            }

            Cursor cursor = getCursor();
            if (cursor == null) {
                return;
            }

            if (!cursor.moveToPosition(position)) {
                return;
            }

            int columnIndex = cursor.getColumnIndex("_id");
            if (columnIndex < 0) {
                return;
            }

            long customerId = cursor.getLong(columnIndex);

            DBCustomer customer = DBCustomer.load(DBCustomer.class, customerId);
            if (customer == null) {
                return;
            }

            // Reference comparison: this matches only when load hands back the same object that
            // was stored earlier.
            if (customer == mSelectedCustomer) {
                mSelectedCustomer = null;
                listView.setItemChecked(position, false);
            } else {
                mSelectedCustomer = customer;
            }
            hideKeyboard();

            listener.onCustomerListCustomerSelected(CustomerListFragment.this, mSelectedCustomer);
        }
    };

    /**
     * A long press opens the delete confirmation for the pressed row and always consumes the
     * event, even when the cursor can't reach that row.
     */
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
            Cursor cursor = getCursor();
            if (!DBManager.isValidCursor(cursor) || !cursor.moveToPosition(position)) {
                return true;
            }
            final int columnIndex = cursor.getColumnIndex("_id");
            final DBCustomer customer = DBCustomer.load(DBCustomer.class, cursor.getInt(columnIndex));
            deleteCustomer(customer);
            return true;
        }
    };

    /**
     * Both outcomes leave the loading state and tell the web search listener. On success the local
     * query is rerun, so customers saved by the server search show up in the list.
     */
    private Callback mCustomersSearchCallback = new Callback() {
        @Override
        public void onSuccess(Object object) {
            setState(State.Default);
            onSearchQueryChanged(getSearchText());
            if (mWebSearchListener != null) mWebSearchListener.onWebSearchFinished(object);
        }

        @Override
        public void onError(Exception e) {
            setState(State.Default);
            if (e != null) {
                setErrorMessage(e.getMessage());
            }
            if (mWebSearchListener != null) mWebSearchListener.onWebSearchFinished(e);
        }
    };

    /**
     * Applies a filter chosen in another instance; a missing extra falls back to All. Nothing
     * happens while the filter item is hidden or not yet inflated.
     */
    private BroadcastReceiver mSearchFilterChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mShowSearchFilter && mSearchFilterItem != null) {
                CustomerSearchTask.SearchFilter searchFilter = (CustomerSearchTask.SearchFilter) intent.getSerializableExtra(CUSTOMER_SEARCH_FILTER);
                if (searchFilter == null) {
                    searchFilter = CustomerSearchTask.SearchFilter.All;
                }
                mSearchFilterItem.setValue(searchFilter);
            }
        }
    };

    /**
     * Any saved change to customer data, such as deleteCustomer's broadcast, refreshes the list
     * with the current search text.
     */
    private BroadcastReceiver mCustomerDataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) { reloadSearchResults(); }
    };

    public interface CustomersWebSearchListener {
        void onWebSearchFinished(Object result);
    }

    public interface EventListener extends ICFragment.EventListener {
        void onCustomerListCustomerSelected(CustomerListFragment sender, DBCustomer customer);
    }

    /**
     * A customer that isValidCustomer rejects is stored as null; the list then scrolls to the top
     * and its checked rows are cleared.
     */
    public void selectCustomer(DBCustomer customer) {
        mSelectedCustomer = DBCustomer.isValidCustomer(customer) ? customer : null;
        resetCustomerSelection();
    }

    public void setWebSearchListener(CustomersWebSearchListener webSearchListener) {
        mWebSearchListener = webSearchListener;
    }

    @Override
    public CustomerListFragment.EventListener getListener() {
        return (CustomerListFragment.EventListener) super.getListener();
    }

    public void setShowCustomersPhone(boolean showCustomersPhone) {
        mShowCustomersPhone = showCustomersPhone;
    }

    public void setShowSearchFilter(boolean showSearchFilter) {
        mShowSearchFilter = showSearchFilter;
        invalidateSearchFilter();
    }

    /**
     * Before onCreateView has built the field there is no search text, so all data is reloaded;
     * after that the current text is searched again.
     */
    private void reloadSearchResults() {
        if (mSearchEditText == null) {
            reloadData();
        } else {
            onSearchQueryChanged(getSearchText());
        }
    }

    /**
     * Called with true to register and false to unregister both receivers, so each call must be
     * paired with the same flag state.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        BroadcastManager.observeBroadcast(observe, CUSTOMER_SEARCH_FILTER_CHANGED, mSearchFilterChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCustomer.class), mCustomerDataChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focusing the field would clear the default customer through the focus listener, so focus
        // is requested only when none is set.
        if (mDefaultCustomer == null) {
            mSearchEditText.requestFocus();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_list, container, false);

        listView = (AbsListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(mOnItemClickListener);
        listView.setOnItemLongClickListener(mOnItemLongClickListener);

        mSearchEditText = (ClearableEditText) view.findViewById(R.id.searchEditText);
        mSearchEditText.setHint(getSearchHint());
        mSearchEditText.setSingleLine();
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                mDefaultCustomer = null;
                reloadSearchResults();
            }
        });
        // Gaining focus drops a default customer and clears its name from the field, so the user
        // types a fresh search; losing focus hides the keyboard.
        mSearchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (mDefaultCustomer != null) {
                        mDefaultCustomer = null;
                        setSearchText("");
                        reloadSearchResults();
                    }
                } else {
                    hideKeyboard();
                }
            }
        });

        // Writes the starting text through setSearchText, so a default customer's name appears at
        // once and the phone watcher gets attached.
        setSearchText(getSearchText());

        mSearchFilterItem = (OptionFormItem) view.findViewById(R.id.searchFilterOptionItem);
        invalidateSearchFilter();

        return view;
    }

    /**
     * Safe to call before the view exists and again on each setShowSearchFilter; it hides or fills
     * the filter item and restores the saved filter.
     */
    private void invalidateSearchFilter() {
        if (mSearchFilterItem == null) return;

        mSearchFilterItem.setHidden(!mShowSearchFilter);

        if (!mShowSearchFilter) return;

        final List<CustomerSearchTask.SearchFilter> searchFilters = new ArrayList<>(Arrays.asList(CustomerSearchTask.SearchFilter.values()));
        mSearchFilterItem.setDropDownItemDrawListener(new OptionFormItem.DropDownItemDrawListener() {
            @Override
            public void onDropDownItemDraw(View view, int position) {
                TextView titleTextView = (TextView) view.findViewById(R.id.title_text_view);
                if (titleTextView == null) {
                    return;
                }

                // Dropdown positions run one ahead of the list index, so position 1 draws the
                // first filter.
                CustomerSearchTask.SearchFilter filter = searchFilters.get(position - 1);
                titleTextView.setText(LocalizationManager.getString(filter.searchHint));
            }
        });

        mSearchFilterItem.setOptionsModels(searchFilters);
        mSearchFilterItem.setAccessoryViewHidden(true);
        mSearchFilterItem.setListener(mSearchFilterItemListener);

        // Restores the saved filter by matching its stored value, with All as the default; if no
        // filter matches, no value is set here.
        int savedFilter = Settings.getInt(CUSTOMER_SEARCH_FILTER, CustomerSearchTask.SearchFilter.All.value);
        for (CustomerSearchTask.SearchFilter searchFilter : searchFilters) {
            if (searchFilter.value == savedFilter) {
                mSearchFilterItem.setValue(searchFilter);
            }
        }
    }

    /**
     * Under All the hint is the plain customer-search text; any other filter inserts its own
     * localized hint into the generic filter hint.
     */
    protected String getSearchHint() {
        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
        return searchFilter == CustomerSearchTask.SearchFilter.All
                ? LocalizationManager.getString(R.string.search_customers)
                : LocalizationManager.getString(R.string.customer_search_filter_hint, LocalizationManager.getString(searchFilter.searchHint));
    }

    /**
     * Returns early when there is no list or no valid cursor; otherwise it scrolls to the first
     * row and clears every checked item.
     */
    public void resetCustomerSelection() {
        if(!(listView != null && DBManager.isValidCursor(getCursor()))){
            return;
        }
        listView.setSelection(0);
        listView.clearChoices();
        listView.requestLayout();
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();
        invalidateRemoteSearchView();
    }

    @Override
    protected void onSearchQueryChanged(String query) {
        // When the text parses as a customer QR code, the field is cleared and no local search
        // runs for that text.
        if (query != null && ScannerSearchView.parseCustomerQrCode(query)) {
            getSearchTextView().setText("");
            return;
        }

        invalidateRemoteSearchView();
        super.onSearchQueryChanged(query);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateRemoteSearchView();
    }

    /**
     * Asks for confirmation before deleting. With no children the message is "%s %s?", filled with
     * the localized delete word and the customer's full name; with children a localized format
     * string is used instead. Permission 16 is checked only when Delete is pressed, so a user
     * without it still sees the dialog and then gets an error toast.
     */
    private void deleteCustomer(final DBCustomer customer) {
        List<DBCustomer> children = customer.getChildren();
        String message = String.format(
                children.isEmpty() ? "%s %s?" : LocalizationManager.getString(R.string.delete_customer_and_all_children),
                LocalizationManager.getString(R.string.app_general_delete), customer.getFullName());

        new AlertDialog.Builder(getActivity()).setMessage(message)
                .setPositiveButton(R.string.app_general_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(!DBEmployee.hasPermissionForCurrentUser(16)){
                            ICAlertDialog.toastError(R.string.check_access_delete_customer);
                            return;
                        }
                        // The parent is saved with its relations, and each child is then marked
                        // and saved on its own; the broadcast that follows makes every observing
                        // list reload.
                        customer.markAsDeleted();
                        customer.saveWithRelations();
                        for (DBCustomer child : children) {
                            child.markAsDeleted();
                            child.saveWithoutRelations();
                        }
                        IntentBuilder.dataDidChange(DBCustomer.class).broadcast();
                    }
                }).setNegativeButton(R.string.app_general_cancel, null).show();
    }

    /**
     * Waits 300 ms so the list can fill, then checks row 0 and runs the click listener directly.
     * Null parent and view are fine because that listener reads only the position.
     */
    public void selectInitialCustomer() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (listView != null && listView.getCount() > 0) {
                    listView.setItemChecked(0, true);
                    listView.getOnItemClickListener().onItemClick(null, null, 0, 0);
                }
            }
        }, 300);
    }

    /**
     * Builds a raw query over DBCustomer (C) left-joined to its parent (P). groupKey takes the
     * first non-null of parent id, parent mobileId, own id and own mobileId, so children share
     * their parent's key. orderColumn puts each child right after its parent: a parent named Ann
     * with mobileId 7 orders as "Ann7", and its child Bob with mobileId 9 as "Ann7Bob9".
     */
    @Override
    protected Cursor getDataCursor(String searchString) {
        String aliasPrefix = "C.";
        String noChildrenQuery = String.format(
                "(%1$sisAdmin == 0 AND %1$sisServiceProvider == 0 AND %1$sisDeleted == 0 AND %1$sisGuest == 0)",aliasPrefix);

        // With no search text, only the base filter applies and every ordinary customer is listed.
        String searchQuery = noChildrenQuery;

        // searchString is used as a raw SQL condition here. The subquery collects the group keys
        // of matching rows, so a match on a child also lists its parent and siblings.
        if (!TextUtils.isEmpty(searchString)) {
            // The subquery reads DBCustomer without an alias
            String groupKeyQuery = String.format("COALESCE ( %1$sparentCustomerId, %1$sparentCustomerMobileId, %1$sid, %1$smobileId)", "");
            String subqueryFilter = String.format(
                    "(%1$sisAdmin == 0 AND %1$sisServiceProvider == 0 AND %1$sisDeleted == 0 AND %1$sisGuest == 0)", "");
            String groupBySearchQuery = String.format("SELECT %s FROM DBCustomer WHERE %s AND (%s) ",
                    groupKeyQuery,
                    subqueryFilter,
                    searchString);
            searchQuery += String.format(" AND groupKey IN (%s)", groupBySearchQuery);
        }

        String groupKey = String.format("COALESCE ( %1$sparentCustomerId, %1$sparentCustomerMobileId, %1$sid, %1$smobileId)",aliasPrefix);
        String orderColumnQuery = String.format("(IFNULL(P.fullName || P.mobileId, '') || %1$sfullName || %1$smobileId)", aliasPrefix);
        String query = String.format("SELECT C.fullName, C.firstName, C.lastName, C.imageUrl, C.email, C.cellPhone, C.phone, C.companyId, C._id, C.id, C.mobileId, C.parentCustomerMobileId, C.parentCustomerId, \n" +
                        "(%s) AS groupKey, \n" +
                        "%s AS orderColumn, \n" +
                        "P.isDeleted AS parentDeleted \n" +
                        "FROM DBCustomer C LEFT JOIN DBCustomer P ON C.parentCustomerMobileId = P.mobileId OR C.parentCustomerId = P.id \n" +
                        "WHERE %s \n" +
                        "ORDER BY orderColumn COLLATE NOCASE",
                groupKey,
                orderColumnQuery,
                searchQuery);
        return ActiveAndroid.getDatabase().rawQuery(query, null);
    }

    @Override
    protected AdapterView getAdapterView() {
        return listView;
    }

    /**
     * No request object is supplied; the rows come from getDataCursor.
     */
    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    /**
     * An "ITEM_LAYOUT_ID_KEY" integer in the arguments swaps in another row layout. That layout
     * still needs the views bindView looks up; the icon and title are required.
     */
    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        int layoutId = R.layout.item_customer_list;
        Bundle args = getArguments();
        if (args != null) {
            layoutId = args.getInt("ITEM_LAYOUT_ID_KEY", R.layout.item_customer_list);
        }
        return LayoutInflater.from(context).inflate(layoutId, parent, false);
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    /**
     * When the filter is hidden or not yet inflated, All is used, so hints, selections and server
     * searches all fall back to the broadest match.
     */
    private CustomerSearchTask.SearchFilter getSelectedSearchFilter() {
        if (mShowSearchFilter && mSearchFilterItem != null) {
            return (CustomerSearchTask.SearchFilter)mSearchFilterItem.getValue();
        } else {
            return CustomerSearchTask.SearchFilter.All;
        }
    }

    /**
     * Returns null for empty text. Otherwise it returns a condition over unqualified DBCustomer
     * columns: prefix LIKE matches for names and codes, and a contains match for email. For
     * example, O'Neil under Name gives "firstName LIKE 'O''Neil%' OR lastName LIKE 'O''Neil%' OR
     * fullName LIKE 'O''Neil%'".
     */
    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        }

        // A default customer pins the result to its own record, whatever text is shown.
        if (mDefaultCustomer != null) {
            return String.format("id = %s OR mobileId = %s", mDefaultCustomer.id, mDefaultCustomer.mobileId);
        }

        String selection = null;
        String searchNumbers = LocalizationManager.getNumericString(searchString);
        // Quotes are doubled so the text stays a literal inside the SQL selection
        String escapedSearchString = searchString.replace("'", "''");
        switch (getSelectedSearchFilter()) {
            case CustomerCode:
                selection = String.format("customerCode LIKE '%s%%'", escapedSearchString);
                break;
            case Name:
                selection = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%'", escapedSearchString, escapedSearchString, escapedSearchString);
                break;
            case Phone:
                // Phone columns are compared after removing formatting characters, against the
                // digits taken from the input, so stored punctuation doesn't block a match.
                selection = String.format("%s LIKE '%s%%' OR %s LIKE '%s%%'", stripPhoneFormatting("cellPhone"), searchNumbers, stripPhoneFormatting("phone"), searchNumbers);
                break;
            case Email:
                selection = String.format("email LIKE '%%%s%%'", escapedSearchString);
                break;
            case All:
                selection = String.format("firstName LIKE '%s%%' OR lastName LIKE '%s%%' OR fullName LIKE '%s%%' OR customerCode LIKE '%s%%' OR email LIKE '%%%s%%'",
                        escapedSearchString, escapedSearchString, escapedSearchString, escapedSearchString, escapedSearchString);
                // Phone clauses are added only when the text contains digits, matching both the
                // raw text and the stripped digits against each phone column.
                if (!TextUtils.isEmpty(searchNumbers)) {
                    selection += String.format(" OR cellPhone LIKE '%s%%' OR phone LIKE '%s%%' OR %s LIKE '%s%%' OR %s LIKE '%s%%'",
                            escapedSearchString, escapedSearchString, stripPhoneFormatting("cellPhone"), searchNumbers, stripPhoneFormatting("phone"), searchNumbers);
                }
                break;
            default:
                break;
        }

        return selection;
    }

    /**
     * Wraps the column in one SQLite replace call per symbol, innermost first, so "phone" becomes
     * six nested replace(…, ' ', '') through replace(…, '+', '') calls.
     */
    private static String stripPhoneFormatting(String column) {
        String expression = column;
        for (String symbol : new String[]{" ", "-", "(", ")", ".", "+"}) {
            expression = String.format("replace(%s, '%s', '')", expression, symbol);
        }
        return expression;
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        ImageTextPlaceholderView iconView = (ImageTextPlaceholderView) view.findViewById(R.id.customer_icon);
        TextView fullNameView = (TextView) view.findViewById(R.id.customer_title);
        TextView subTitle = (TextView) view.findViewById(R.id.customer_subtitle);
        View indicatorView = view.findViewById(R.id.child_customer_indicator_view);

        // Row views are reused, so the previous image is cleared first; without this a row with no
        // imageUrl could show an earlier customer's picture.
        iconView.getImageView().setImageUrl(null, null);
        String url = cursor.getString(cursor.getColumnIndex("imageUrl"));
        if (url != null) {
            iconView.getImageView().setImageUrl(url, ImageLoadingManager.getImageLoader());
        }

        // Phone and email are formatted in masked form when the current user lacks permission 15.
        boolean isMasked = !DBEmployee.hasPermissionForCurrentUser(15);

        final String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        final String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        final String fullName = NameFormatter.formatMaskedFullName(firstName, lastName);

        final long cursorMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));
        // The checked state is set on every bind, so scrolling or reloading keeps only the
        // selected customer's row checked.
        final boolean isActive = (mSelectedCustomer != null && mSelectedCustomer.mobileId.equals(cursorMobileId));
        listView.setItemChecked(cursor.getPosition(), isActive);

        fullNameView.setText(LocalizationManager.getSafeString(fullName));

        // The subtitle falls back from cell phone to phone to email, using the first one that
        // formats to non-empty text.
        if (subTitle != null && mShowCustomersPhone) {
            String phone = LocalizationManager.formatPhoneNumber(cursor.getString(cursor.getColumnIndex("cellPhone")), isMasked);
            if (TextUtils.isEmpty(phone)) {
                phone = LocalizationManager.formatPhoneNumber(cursor.getString(cursor.getColumnIndex("phone")), isMasked);
                if (TextUtils.isEmpty(phone)) {
                    phone = LocalizationManager.formatEmail(cursor.getString(cursor.getColumnIndex("email")), isMasked);
                }
            }
            subTitle.setText(LocalizationManager.getSafeString(phone));
        }

        iconView.setPlaceholderText(NameFormatter.formatInitials(firstName, lastName));
        showChildIndicator(cursor, indicatorView);
    }

    /**
     * Shows the chain indicator only for rows whose joined parent exists and is not deleted. It
     * peeks at the next row to decide whether the connector to a following sibling is drawn, then
     * moves the cursor back, since the shared cursor must stay on the row being bound.
     */
    protected void showChildIndicator(Cursor cursor, View customerChainView) {
        if (customerChainView == null) {
            return;
        }

        final int groupKeyColumnIndex = cursor.getColumnIndex("groupKey");
        final int parentDeletedColumnIndex = cursor.getColumnIndex("parentDeleted");
        if (groupKeyColumnIndex == -1 || parentDeletedColumnIndex == -1) {
            customerChainView.setVisibility(View.GONE);
            return;
        }
        // A null value means no parent row was joined, so top-level customers are treated like
        // children of a deleted parent and get no indicator.
        final boolean isParentDeleted = cursor.isNull(parentDeletedColumnIndex) || cursor.getInt(parentDeletedColumnIndex) == 1;
        customerChainView.setVisibility(isParentDeleted ? View.GONE : View.VISIBLE);
        if (isParentDeleted) {
            return;
        }
        final View hasNextView = customerChainView.findViewById(R.id.next_sibling_view);
        final int groupKey = cursor.getInt(groupKeyColumnIndex);
        final int currentPosition = cursor.getPosition();
        boolean hasNextChain = false;
        if (cursor.moveToNext()) {
            hasNextChain = cursor.getInt(groupKeyColumnIndex) == groupKey;
        }
        hasNextView.setVisibility(hasNextChain ? View.VISIBLE : View.GONE);
        cursor.moveToPosition(currentPosition);
    }

    /**
     * The server search needs at least 3 characters. For example, "ab" with an empty valid cursor
     * gives a disabled button titled with the no-records text followed by the minimum-character
     * hint. "abc" enables the button with the search-on-server title, and no no-records prefix is
     * added because needsSearch is true.
     */
    protected void invalidateRemoteSearchView() {
        if (mDefaultCustomer != null) {
            setSearchButtonEnabled(false);
            setSearchButtonTitle("");
        } else {
            String searchString = getSearchText();
            int enteredCharacters = searchString != null ? searchString.length() : 0;
            boolean needsSearch = enteredCharacters >= 3;

            String searchButtonTitle = needsSearch ? LocaleHelper.SEARCH_ON_SERVER : LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR;

            final Cursor cursor = getCursor();
            final boolean cursorIsEmpty = DBManager.isCursorInvalidOrEmpty(cursor);
            if (cursorIsEmpty) {
                String noRecordsFound = "";
                if (DBManager.isValidCursor(cursor) && enteredCharacters > 0 && !needsSearch) {
                    noRecordsFound = LocaleHelper.NO_RECORDS_FOUND;
                }

                noRecordsFound = String.format("%s%s", noRecordsFound, searchButtonTitle);
                searchButtonTitle = noRecordsFound;
            }

            setSearchButtonEnabled(needsSearch);
            // The title always starts on a new line, both with and without a no-records prefix.
            setSearchButtonTitle("\n" + searchButtonTitle);
        }
    }

    /**
     * Empty text does nothing. Under the Phone filter only the digits are sent. The loading state
     * set here ends in either branch of mCustomersSearchCallback.
     */
    @Override
    public void onSearchButtonPressed() {
        String searchString = getSearchText();

        if (TextUtils.isEmpty(searchString)) {
            return;
        }

        CustomerSearchTask.SearchFilter searchFilter = getSelectedSearchFilter();
        if (searchFilter == CustomerSearchTask.SearchFilter.Phone) {
            searchString = LocalizationManager.getNumericString(searchString);
        }

        setState(State.Loading);
        CustomerSearchSyncManager.performCustomerSearch(CustomerSearchTask.prepareParams(searchString, searchFilter), mCustomersSearchCallback);
    }

    /**
     * Only stores the customer; it takes effect the next time getSearchText, the hint, the focus
     * listener or invalidateRemoteSearchView reads it.
     */
    public void setDefaultCustomer(DBCustomer defaultCustomer) {
        mDefaultCustomer = defaultCustomer;
    }

    /**
     * While a default customer is set, its full name stands in for whatever the field holds, so
     * callers and searches see that name.
     */
    @Override
    protected String getSearchText() {
        if (mDefaultCustomer == null) {
            return super.getSearchText();
        } else {
            return mDefaultCustomer.getFullName();
        }
    }

    /**
     * Needs the view from onCreateView. The phone watcher is detached while writing, so this text
     * isn't reformatted again, and is then reattached. The caret goes to the end of the new text,
     * or to 0 for null.
     */
    private void setSearchText(String text) {
        mSearchEditText.removeTextChangedListener(mPhoneTextWatcher);
        mSearchEditText.setText(text);
        mSearchEditText.setSelection(text == null ? 0 : mSearchEditText.getText().length());
        mSearchEditText.addTextChangedListener(mPhoneTextWatcher);
    }
}
