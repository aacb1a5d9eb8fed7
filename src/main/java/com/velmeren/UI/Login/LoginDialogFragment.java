/*
 * A full-screen dialog that the user cannot cancel, hosting the login flow across three pages:
 * login, sign-up and sign-up help. setState records the page, gets its child fragment and swaps it
 * into a NavigationFragment placed in rootContainer. The back button steps one page back in enum
 * order and is hidden on login. Sign-up and help events from the child fragments move between
 * pages. Company selection, activation and list cancel are forwarded to the EventListener. While
 * broadcasts are observed, a sync failure stops the SyncManager.
 */
package com.velmeren.UI.Login;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class LoginDialogFragment extends ICDialogFragment
        implements LoginFragment.EventListener,
        SignUpFragment.EventListener,
        SignUpHelpFragment.EventListener {
    public static final String TAG = "LOGIN_DIALOG_TAG";

    /**
     * The order of these constants matters because the back button goes to ordinal minus one.
     * LOGIN sits at ordinal 0, which is why the button is hidden there.
     */
    enum State {
        LOGIN, SIGNUP, HELP
    }

    public interface EventListener {
        void onLoginSuccess(LoginDialogFragment loginDialog);
        void onCompanySelected(LoginDialogFragment loginDialog);
        void onCompanyListCancel(LoginDialogFragment loginDialog);
    }

    private Button mBackButton;
    private EventListener mListener;
    private LoginFragment mLoginFragment;
    private SignUpFragment mSignUpFragment;
    private SignUpHelpFragment mHelpFragment;

    private final BroadcastReceiver mSyncDidFailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SyncManager.getInstance().stop();
        }
    };

    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Read by the back button handler. setState keeps it in step with the page shown.
     */
    public State state = State.LOGIN;

    public LoginDialogFragment() {
        this.setCancelable(false);
    }

    /**
     * Builds a new LoginFragment on every call, unlike the sign-up and help getters, so each
     * return to login starts from mLoginFragmentInitialState. The navigation bar shows only when
     * that state is COMPANY_LIST.
     */
    public LoginFragment getLoginFragment() {
        mLoginFragment = new LoginFragment();
        LoginFragment.State initialState;
        initialState = getLoginFragmentInitialState();
        mLoginFragment.setListener(this);
        mLoginFragment.setInitialState(initialState);
        mLoginFragment.setNavigationBarVisible(initialState == LoginFragment.State.COMPANY_LIST);

        return mLoginFragment;
    }

    /**
     * Read each time getLoginFragment runs. It must therefore be set before the view is created,
     * because onCreateView opens the login page right away.
     */
    private LoginFragment.State mLoginFragmentInitialState = LoginFragment.State.DEFAULT;

    private LoginFragment.State getLoginFragmentInitialState() {
        return mLoginFragmentInitialState;
    }

    public void setLoginFragmentInitialState(LoginFragment.State state) {
        this.mLoginFragmentInitialState = state;
    }

    /**
     * Created once and reused, so the sign-up page comes back as the same instance after a visit
     * to help. The listener is reassigned on every call.
     */
    public SignUpFragment getSignUpFragment() {
        if (mSignUpFragment == null) {
            mSignUpFragment = new SignUpFragment();
        }

        mSignUpFragment.setListener(this);
        return mSignUpFragment;
    }

    public SignUpHelpFragment getHelpFragment() {
        if (mHelpFragment == null) {
            mHelpFragment = new SignUpHelpFragment();
        }

        mHelpFragment.setListener(this);
        return mHelpFragment;
    }

    /**
     * Uses mBackButton, which is only assigned in onCreateView, so this must not run before the
     * view exists.
     */
    public void setState(State state) {
        this.state = state;

        if (state == State.LOGIN) {
            this.goToPage(this.getLoginFragment());
        }

        if (state == State.SIGNUP) {
            this.goToPage(this.getSignUpFragment());
        }

        if (state == State.HELP) {
            this.goToPage(this.getHelpFragment());
        }

        int visibility = state == State.LOGIN ? View.INVISIBLE : View.VISIBLE;
        mBackButton.setVisibility(visibility);
    }

    private void goToPage(ICFragment fragment) {
        // Clears the stack down to its root without animation and pushes the new page. The same
        // NavigationFragment is then committed again into rootContainer so it is attached.
        mNavigationFragment.popToRootFragmentAnimated(false);
        mNavigationFragment.pushFragmentAnimated(fragment, false);

        this.getChildFragmentManager().beginTransaction()
                .replace(R.id.rootContainer, mNavigationFragment)
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setStyle(STYLE_NORMAL, R.style.AppTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_dialog, container, false);

        mBackButton = (Button)view.findViewById(R.id.backButton);

        final LoginDialogFragment dialog = this;

        // Steps back to the previous page in the LOGIN -> SIGNUP -> HELP order
        mBackButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // Example: from HELP (ordinal 2) this gives 1, which is SIGNUP. From SIGNUP it
                // gives 0, which is LOGIN, where the button becomes invisible.
                int i = dialog.state.ordinal() - 1;
                setState(LoginDialogFragment.State.values()[i]);
            }
        });

        this.setState(State.LOGIN);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog can be null when the fragment is not shown as a dialog. The window size is
        // then left alone.
        Dialog dialog = this.getDialog();

        if (dialog != null) {
            Window dialogWindow = dialog.getWindow();
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // Registers or unregisters this receiver under the same flag as the base class broadcasts.
        BroadcastManager.observeBroadcast(observe, "SYNC_TASK_DID_FAIL", mSyncDidFailReceiver);
    }

    /**
     * The listener is optional. Every forwarding callback below checks it for null first.
     */
    public void setListener(EventListener listener) {
        try {
            mListener = (EventListener) listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    @Override
    public void onCompanySelected(Integer tag) {
        if (mListener != null) {
            mListener.onCompanySelected(this);
        }
    }

    /**
     * Activating a company is what this dialog reports outward as a successful login.
     */
    @Override
    public void onCompanyActivated(Integer tag) {
        if (mListener != null) {
            mListener.onLoginSuccess(this);
        }
    }

    @Override
    public void onCompanyListCancel() {
        if (mListener != null) {
            mListener.onCompanyListCancel(this);
        }
    }

    @Override
    public void onSignUpButtonPressed() {
        this.setState(State.SIGNUP);
    }

    @Override
    public void onSubmitButtonPressed() {
        this.setState(State.HELP);
    }

    /**
     * Returning to LOGIN builds a fresh LoginFragment through getLoginFragment.
     */
    @Override
    public void onSignUpCompleted() {
        this.setState(State.LOGIN);
    }
}
