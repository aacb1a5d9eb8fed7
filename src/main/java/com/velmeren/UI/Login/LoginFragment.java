/*
 * Shows either an e-mail and PIN login form or a company picker, switching between the two by
 * toggling their layouts in setState. login sends the credentials to the "login" web call. When
 * the reply has a data node, it opens the UserSession, stores the returned employee records and,
 * where needed, company records, and then either shows the picker (more than one company) or
 * selects the company straight away. Selecting a company moves the session to the account's
 * employee record in that company where one exists, sets the current company and reports the
 * choice to the listener. setInitialState must be called before the view is created.
 */
package com.velmeren.UI.Login;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.Webservice.ICJsonTask;
import com.velmeren.isskit.Webservice.WebTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Signs in with the user's account e-mail and PIN code, then picks one of its companies where it has several;
 * or picks one of the companies of the session.
 */
public class LoginFragment extends ICFragment {

    /**
     * DEFAULT shows the login form and COMPANY_LIST shows the company picker; setState keeps
     * exactly one of the two layouts visible.
     */
    public enum State {
        DEFAULT, COMPANY_LIST
    }

    /**
     * Callbacks to the hosting screen; each call site checks getListener() for null before using
     * it.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onCompanySelected(Integer tag);
        void onCompanyActivated(Integer tag);
        void onCompanyListCancel();
        void onSignUpButtonPressed();
    }

    /** The logged-in account's employee records (one a company): those with the current user's e-mail. */
    private static final String ACCOUNT_EMPLOYEES = "isDeleted = 0 AND email = (SELECT email FROM DBEmployee WHERE id = ?)";

    /**
     * Read only in onCreateView, so changing it after the view exists does not switch the screen.
     */
    private State mInitialState = State.DEFAULT;

    private View mLoginLayout;
    private View mCompanyListLayout;
    private EditText mEmailEditText;
    private EditText mPinCodeEditText;
    private Button mLoginButton;
    private ListView mCompanyListView;

    public void setInitialState(State state) {
        mInitialState = state;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);

        mLoginLayout = view.findViewById(R.id.login_form);
        mCompanyListLayout = view.findViewById(R.id.login_company_list_layout);
        mEmailEditText = (EditText) view.findViewById(R.id.login_email_edit_text);
        mPinCodeEditText = (EditText) view.findViewById(R.id.login_pincode_edit_text);
        mLoginButton = (Button) view.findViewById(R.id.login_button);
        mCompanyListView = (ListView) view.findViewById(R.id.login_company_list_view);

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        view.findViewById(R.id.login_sign_up_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onSignUpButtonPressed();
                }
            }
        });

        view.findViewById(R.id.login_company_list_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onCompanyListCancel();
                }
            }
        });

        // For COMPANY_LIST this queries the local database right away, so the session must already
        // hold a current user id whose employee row is stored.
        setState(mInitialState);

        return view;
    }

    /**
     * In COMPANY_LIST state it loads the non-deleted companies in which the current user's e-mail
     * has a non-deleted employee record, sorted by name ignoring case, and binds their names to
     * the list.
     */
    private void setState(State state) {
        boolean isCompanyList = state == State.COMPANY_LIST;
        mLoginLayout.setVisibility(isCompanyList ? View.GONE : View.VISIBLE);
        mCompanyListLayout.setVisibility(isCompanyList ? View.VISIBLE : View.GONE);

        if (isCompanyList) {
            // The nested query turns the current user id into an e-mail and then into every
            // company that e-mail works in; the list is final so the click handler can map a
            // position back to its company.
            final List<DBCompany> companies = new Select().from(DBCompany.class)
                    .where("isDeleted = 0 AND id IN (SELECT companyId FROM DBEmployee WHERE " + ACCOUNT_EMPLOYEES + ")",
                            UserSession.getInstance().getCurrentUserId())
                    .orderBy("name COLLATE NOCASE")
                    .execute();
            List<String> names = new ArrayList<>();
            for (DBCompany company : companies) {
                names.add(company.name);
            }
            mCompanyListView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
            mCompanyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                    // List positions match the companies list because the names were added in the
                    // same order.
                    selectCompany(companies.get(position).id);
                }
            });
        }
    }

    /**
     * Reports onCompanySelected and then onCompanyActivated; if no employee row matches, the
     * current user id stays unchanged while the company id is still set.
     */
    private void selectCompany(Integer companyId) {
        UserSession session = UserSession.getInstance();
        // This must run before setCurrentUserId, because ACCOUNT_EMPLOYEES resolves the e-mail
        // from the current user id, which is changed below.
        DBEmployee employee = new Select().from(DBEmployee.class).where(ACCOUNT_EMPLOYEES, session.getCurrentUserId())
                .and("companyId = ?", companyId).executeSingle();
        if (employee != null) {
            session.setCurrentUserId(employee.id);
        }
        session.setCurrentCompanyId(companyId);

        if (getListener() != null) {
            getListener().onCompanySelected(companyId);
            getListener().onCompanyActivated(companyId);
        }
    }

    private void login() {
        // The e-mail is trimmed but the PIN is sent exactly as typed; if either is empty, a toast
        // is shown and no request is made.
        String email = mEmailEditText.getText().toString().trim();
        String pinCode = mPinCodeEditText.getText().toString();
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pinCode)) {
            ICAlertDialog.toastError(R.string.login_credentials_required);
            return;
        }

        Map<String, Object> params = new HashMap<>();
        params.put("userName", email);
        params.put("pin", pinCode);

        // Prevents a second request while one is running; onTaskFinished or onTaskFailed enables
        // the button again.
        mLoginButton.setEnabled(false);
        ICJsonTask task = new ICJsonTask(1, "login", params) {
            @Override
            protected void onReceivedValidJson(JSONObject json) {
                JSONObject data = json.optJSONObject(NODE_DATA);
                // Without a data node the session is not opened and nothing is stored, but the
                // reply still reaches the base handler below.
                if (data != null) {
                    UserSession session = UserSession.getInstance();
                    session.open(data.optString("sessionKey"));
                    // A missing employeeId stores null rather than the 0 that optInt would return;
                    // companyId below is handled the same way.
                    session.setCurrentUserId(data.has("employeeId") ? data.optInt("employeeId") : null);
                    JSONArray companies = data.optJSONArray("companies");
                    // Example: a reply with two companies shows the picker, while one company or
                    // none goes straight to selectCompany with the reply's companyId.
                    boolean isCompanyList = companies != null && companies.length() > 1;
                    try {
                        // Employees are replaced before either branch because both the picker
                        // query and selectCompany read DBEmployee; companies are only stored when
                        // the picker will show them.
                        SyncableEntity.replaceFromArray(DBEmployee.class, data.optJSONArray("employees"));
                        if (isCompanyList) {
                            SyncableEntity.replaceFromArray(DBCompany.class, companies);
                        }
                    } catch (Exception e) {
                        // After a failed write the session is already open but no company is
                        // selected, and the base handler is skipped.
                        onError(e);
                        return;
                    }
                    if (isCompanyList) {
                        setState(State.COMPANY_LIST);
                    } else {
                        selectCompany(data.has("companyId") ? data.optInt("companyId") : null);
                    }
                }
                super.onReceivedValidJson(json);
            }
        };
        task.setListener(new WebTask.WebTaskListener() {
            @Override
            public void onTaskStarted(WebTask task) {
            }

            @Override
            public void onTaskDataPageChanged(WebTask task, int page, int pageCount) {
            }

            @Override
            public void onTaskProgressChanged(WebTask task, float progress) {
            }

            @Override
            public void onTaskFinished(WebTask task) {
                mLoginButton.setEnabled(true);
            }

            @Override
            public void onTaskFailed(WebTask task, Exception e) {
                mLoginButton.setEnabled(true);
                // Shows the exception's message in an error dialog after the button is enabled
                // again.
                ICAlertDialog.error(e.getMessage());
            }
        });
        task.execute();
    }

    @Override
    public EventListener getListener() {
        // The cast requires the host's listener to implement this fragment's EventListener.
        return (EventListener) super.getListener();
    }
}
