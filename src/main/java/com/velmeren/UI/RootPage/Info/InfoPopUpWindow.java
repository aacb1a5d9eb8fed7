/*
 * Builds a dimmed, focusable popup menu of app actions whose buttons are shown or hidden by the
 * current partner and app configuration. The constructor inflates the layout, wires each button to
 * a click listener, sets visibility, sizes the window to its measured content and dims the root
 * view; dismissing clears that dim. Most buttons dismiss the popup first and then forward to the
 * single EventListener given to setListener, so a tap does nothing beyond closing the popup until
 * a listener is set. Customer-display configurations also get a connection status line, after
 * which the popup is measured again.
 */
package com.velmeren.UI.RootPage.Info;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewOverlay;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.Devices.TeamViewerClient;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class InfoPopUpWindow extends PopupWindow {
    /**
     * Each callback runs only after its click listener has already dismissed the popup.
     */
    public interface EventListener {
        void onSupportButtonPressed();

        void onUpdateButtonPressed();

        void onReleaseNotesButtonPressed();

        void onServiceButtonPressed();

        void onReferButtonPressed();

        void onExitButtonPressed();

        void onRestartButtonPressed();

        void onAboutButtonPressed();

        void onSelfOrderingSelected();
    }

    /**
     * A single listener; while it is null, taps on these buttons just close the popup.
     */
    private EventListener mListener;

    private View.OnClickListener mSupportButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onSupportButtonPressed();
            }
        }
    };

    private View.OnClickListener mUpdateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onUpdateButtonPressed();
            }
        }
    };

    private View.OnClickListener mReleaseNotesButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onReleaseNotesButtonPressed();
            }
        }
    };

    private View.OnClickListener mServiceButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onServiceButtonPressed();
            }
        }
    };

    private View.OnClickListener mReferButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if (mListener != null) {
                mListener.onReferButtonPressed();
            }
        }
    };

    /**
     * Logging and the analytics event happen before the listener check, so a quit is recorded even
     * with no listener set.
     */
    private View.OnClickListener mExitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            LogManager.log("+++++++++++ APP QUIT BY USER +++++++++++");
            DeviceManager.recordAnalyticsEvent("user_app_quit");
            if (mListener != null) {
                mListener.onExitButtonPressed();
            }
        }
    };

    private View.OnClickListener mRestartClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            LogManager.log("+++++++++++ APP RESTARTED BY USER +++++++++++");
            DeviceManager.recordAnalyticsEvent("user_app_restart");

            if (mListener != null) {
                mListener.onRestartButtonPressed();
            }
        }
    };

    private View.OnClickListener mAboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();

            if (mListener != null) {
                mListener.onAboutButtonPressed();
            }
        }
    };

    /**
     * Unlike the other buttons this one does not dismiss the popup. It refuses with an error
     * dialog on API 27 (O_MR1) and newer, and when a session is already running. The listener is
     * passed on as the Activity that starts the session, so here the listener has to be an
     * Activity.
     */
    private View.OnClickListener mScreenShareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                ICAlertDialog.error(R.string.share_screen_not_supported_error);
                return;
            }
            if (TeamViewerClient.getInstance().isSessionRunning()) {
                ICAlertDialog.error(R.string.share_screen_in_progress_error);
                return;
            }

            TeamViewerClient.getInstance().startTeamViewerSession((Activity) mListener);
        }
    };

    private View.OnClickListener mSelfOrderingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            dismiss();

            if(mListener != null) {
                mListener.onSelfOrderingSelected();
            }
        }
    };

    /**
     * Held weakly so the popup does not keep the host view alive; when it is null or has been
     * cleared, applyDim and clearDim fall back to the activity's decor root view.
     */
    private WeakReference<View> mRootView;

    /**
     * Without a root view the dim goes on the window root of the context, which is then cast to
     * Activity.
     */
    public InfoPopUpWindow(Context context) {
        instanceInitialize(context);
    }

    public InfoPopUpWindow(Context context, View rootView) {
        mRootView = new WeakReference<>(rootView);
        instanceInitialize(context);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * A subclass layout must contain every view id looked up in instanceInitialize, since each
     * lookup result is used without a null check.
     */
    protected int getLayoutResourceId() {
        return R.layout.popup_info;
    }

    /**
     * Called from both constructors. If no inflater is available it returns early, leaving the
     * popup with no content, size, listeners or dim.
     */
    protected void instanceInitialize(Context context) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (inflater == null) {
            return;
        }

        final View layout = inflater.inflate(getLayoutResourceId(), null, false);

        TextView titleTextView = layout.findViewById(R.id.title_text_view);
        Button supportButton = layout.findViewById(R.id.support_button);
        Button screenShareButton = layout.findViewById(R.id.screen_share_button);
        Button serviceButton = layout.findViewById(R.id.service_button);
        Button updateButton = layout.findViewById(R.id.update_button);
        Button releaseNotesButton = layout.findViewById(R.id.release_notes_button);
        Button referButton = layout.findViewById(R.id.refer_button);
        Button exitButton = layout.findViewById(R.id.exit_button);
        Button restartButton = layout.findViewById(R.id.restart_button);
        Button aboutButton = layout.findViewById(R.id.about_button);
        Button selfOrderingButton = layout.findViewById(R.id.self_ordering_button);

        // For company id 42 and version 3.1.0 the title reads "CID: 42 | v3.1.0"; Locale.US keeps
        // the digits in Western form.
        titleTextView.setText(String.format(Locale.US, "CID: %d | v%s", UserSession.getInstance().getCurrentCompanyId(), LocalizationManager.getAppVersion()));
        supportButton.setOnClickListener(mSupportButtonClickListener);
        screenShareButton.setOnClickListener(mScreenShareClickListener);
        serviceButton.setOnClickListener(mServiceButtonClickListener);
        updateButton.setOnClickListener(mUpdateButtonClickListener);
        releaseNotesButton.setOnClickListener(mReleaseNotesButtonClickListener);
        referButton.setOnClickListener(mReferButtonClickListener);
        exitButton.setOnClickListener(mExitClickListener);
        restartButton.setOnClickListener(mRestartClickListener);
        aboutButton.setOnClickListener(mAboutClickListener);
        selfOrderingButton.setOnClickListener(mSelfOrderingClickListener);

        // Kiosk means walk-in or customer display. White-label partners and kiosks hide support,
        // refer and about; self-checkout hides update; release notes need neither self-checkout
        // nor kiosk; exit is hidden on kiosks. A walk-in build, for example, shows update but not
        // release notes or exit.
        DBPartner partner = DBPartner.currentPartner();
        boolean isWhiteLabel = partner != null && partner.isWhiteLabel;
        boolean isWalkinApp = Settings.isAppConfig("walkin");
        boolean isCustomerDisplayApp = Settings.isCustomerDisplayAppConfig();
        boolean isSelfCheckoutApp = Settings.isAppConfig("selfCheckout");
        boolean isKioskApp = isWalkinApp || isCustomerDisplayApp;
        boolean hideUnsupportedMenuItems = isWhiteLabel || isKioskApp;

        boolean enabledSelfOrdering = enabledSelfOrdering();
        selfOrderingButton.setVisibility(enabledSelfOrdering ? View.VISIBLE : View.GONE);

        supportButton.setVisibility(!hideUnsupportedMenuItems ? View.VISIBLE : View.GONE);
        referButton.setVisibility(!hideUnsupportedMenuItems ? View.VISIBLE : View.GONE);
        aboutButton.setVisibility(!hideUnsupportedMenuItems ? View.VISIBLE : View.GONE);

        updateButton.setVisibility(!isSelfCheckoutApp ? View.VISIBLE : View.GONE);
        releaseNotesButton.setVisibility(!isSelfCheckoutApp && !isKioskApp ? View.VISIBLE : View.GONE);

        exitButton.setVisibility(!isKioskApp ? View.VISIBLE : View.GONE);

        // The content must be set before adjustSize, which measures getContentView and does
        // nothing if it is null.
        setContentView(layout);
        adjustSize();
        // This runs after the first sizing, so showConnectionInfo calls adjustSize again to fit
        // the added text.
        if (isCustomerDisplayApp) {
            showConnectionInfo((TextView) layout.findViewById(R.id.connection_info_text_view),
                    CustomerDisplayClient.getInstance().isConnected(), DBCustomerDisplay.getServerIPAddress());
        }

        // Focusable and outside-touchable with a background drawable let touches outside close the
        // popup, and closing runs the dismiss listener that clears the dim.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());

        // An amount of 0.7 gives alpha (int)(255 * 0.7) = 178, a mostly opaque black layer.
        applyDim(0.7f);

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                clearDim();
            }
        });
    }

    /**
     * True only when a self-ordering module exists and the app runs the register configuration.
     */
    private boolean enabledSelfOrdering(){
        com.velmeren.Configuration.Module module = com.velmeren.Configuration.Module.getModuleByType(com.velmeren.Configuration.Module.Type.SELF_ORDERING);
        return module != null && Settings.isRegisterAppConfig();
    }

    /**
     * UNSPECIFIED specs let the content report its natural size, and the window takes exactly that
     * width and height.
     */
    protected void adjustSize() {
        View contentView = getContentView();
        if (contentView == null) {
            return;
        }

        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setWidth(contentView.getMeasuredWidth());
        setHeight(contentView.getMeasuredHeight());
    }

    /**
     * Adds a black drawable to the root view's overlay. Its bounds use the view's current size, so
     * a view not yet laid out (0 by 0) gets an empty dim.
     */
    private void applyDim(float dimAmount) {
        View rootView = mRootView != null ? mRootView.get() : null;
        if (rootView == null) {
            rootView = ((Activity)getContentView().getContext()).getWindow().getDecorView().getRootView();
        }
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, rootView.getWidth(), rootView.getHeight());
        dim.setAlpha((int) (255 * dimAmount));

        ViewOverlay overlay = rootView.getOverlay();
        overlay.add(dim);
    }

    /**
     * Clears the whole overlay of that root view, which also removes any other drawables placed
     * there.
     */
    private void clearDim() {
        View rootView = mRootView != null ? mRootView.get() : null;
        if (rootView == null) {
            rootView = ((Activity)getContentView().getContext()).getWindow().getDecorView().getRootView();
        }
        ViewOverlay overlay = rootView.getOverlay();
        overlay.clear();
    }

    /**
     * Builds the status text from the connection flag and server address, and makes the text
     * tappable only when an address is known.
     */
    protected void showConnectionInfo(final TextView textView, boolean isConnected, final String serverIP) {
        boolean hasServerIP = !TextUtils.isEmpty(serverIP);
        String statusLine = isConnected ?
                String.format("%s: %s  ", LocalizationManager.getString(R.string.server_status_connected), serverIP) :
                String.format("%s: %s  ", LocalizationManager.getString(R.string.server_status_not_connected), serverIP);

        if (hasServerIP) {
            statusLine += LocalizationManager.getString(R.string.server_status_tap_to_rescan);
        } else {
            statusLine = LocalizationManager.getString(R.string.server_status_not_connected);
        }

        // Removes any earlier handler, so the text stays inert when there is no address.
        textView.setOnClickListener(null);

        if (hasServerIP) {
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The popup closes, clearing its dim, before the confirmation dialog appears.
                    InfoPopUpWindow.this.dismiss();

                    ICAlertDialog.confirm(
                        R.string.app_general_please_confirm,
                        R.string.customer_display_restart_server_search,
                        R.string.customer_display_reconnect,
                        R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The stored address is cleared before the connection test runs;
                                // the null negative listener means cancel changes nothing.
                                DBCustomerDisplay.setServerIPAddress(null);
                                CustomerDisplayClient.getInstance().testConnectionToServer();
                            }
                        },
                        null
                    );
                }
            });
        }
        textView.setText(statusLine);
        textView.setVisibility(View.VISIBLE);

        // The now-visible status text changes the content size, so the window is measured again.
        adjustSize();
    }
}
