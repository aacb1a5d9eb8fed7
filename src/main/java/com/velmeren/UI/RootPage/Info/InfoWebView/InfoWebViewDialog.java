/*
 * Shows a web page inside a non-cancelable popup fragment whose navigation bar carries close and
 * refresh buttons. The caller sets a Type and optionally an explicit URL before showing it;
 * onCreateView uses the explicit URL if set, else the Type's URL, and hands it with the Type's
 * title to an InfoWebViewFragment hosted in a NavigationFragment. Type and URL are kept through
 * recreation in the saved state bundle.
 */
package com.velmeren.UI.RootPage.Info.InfoWebView;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InfoWebViewDialog extends PopupFragment {
    private String mUrl;

    /**
     * Each constant pairs a title string with a URL from the Webservice singleton. LinearTerms has
     * no URL and yields null, so its page must come from setUrl or from setHtml on
     * getInfoWebViewFragment().
     */
    public enum Type {
        Support (R.string.open_support_ticket),
        ReferAndEarn (R.string.info_refer_and_earn),
        ReleaseNotes (R.string.info_release_notes),
        PrivacyPolicy (R.string.privacyPolicy),
        TermsOfUse (R.string.walkin_terms_of_use_title),
        SelfcheckoutHelp (R.string.selfcheckout_help),
        PAXSetupManual (R.string.pinpad_setup_manual),
        LinearTerms(R.string.linear_terms_and_conditions),
        ProductAddEdit(R.string.product_edit);

        private int mTitleId;

        Type(int titleId) {
            mTitleId = titleId;
        }

        public int getTitleId() {
            return mTitleId;
        }

        public String getUrl() {
            switch (this) {
                case Support:
                    return Webservice.getInstance().getSupportURL();
                case ReferAndEarn:
                    return Webservice.getInstance().getReferUrl();
                case ReleaseNotes:
                    return Webservice.getInstance().getReleaseNotesUrl();
                case PrivacyPolicy:
                    return Webservice.getInstance().getPrivacyPolicyUrl();
                case TermsOfUse:
                    return Webservice.getInstance().getTermsOfUseUrl();
                case SelfcheckoutHelp:
                    return Webservice.getInstance().getSelfCheckoutHelpUrl();
                case PAXSetupManual:
                    return Webservice.getInstance().getPAXSetupManualUrl();
                case ProductAddEdit:
                    return Webservice.getInstance().getProductEditURL();
                case LinearTerms:
                default:
                    return null;
            }
        }

        /**
         * Only Support fills the width; every other type wraps its content horizontally, and all
         * types take the full height.
         */
        public int getDialogWidth() {
            return this == Support ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public int getDialogHeight() {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
    }

    /**
     * Must be set before the window is sized or the view is created, since setSpecificSize and
     * onCreateView call methods on it.
     */
    private Type mType;

    public Type getType() {
        return mType;
    }

    public InfoWebViewDialog setType(Type type) {
        this.mType = type;
        return this;
    }

    /**
     * Created with the dialog so callers can configure it, for example with setHtml, before any
     * view exists.
     */
    private InfoWebViewFragment mInfoWebViewFragment = new InfoWebViewFragment();

    public InfoWebViewFragment getInfoWebViewFragment() {
        return mInfoWebViewFragment;
    }

    /**
     * Not cancelable, so the back key and outside touches leave it open; the close button
     * dismisses it instead.
     */
    public InfoWebViewDialog() {
        super();

        setCancelable(false);
    }

    public String getUrl() {
        return mUrl;
    }

    public InfoWebViewDialog setUrl(String url) {
        this.mUrl = url;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only while mType is still null, so values already set on the instance are not
        // overwritten by the bundle.
        if (savedInstanceState != null && mType == null) {
            mType = (Type) savedInstanceState.getSerializable("info_web_view_type");
            mUrl = savedInstanceState.getString("info_web_view_url");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("info_web_view_type", mType);
        outState.putString("info_web_view_url", mUrl);
    }

    /**
     * Sizes the window from the current Type, so mType must be non-null here.
     */
    @Override
    protected boolean setSpecificSize(Window dialogWindow) {
        dialogWindow.setLayout(mType.getDialogWidth(), mType.getDialogHeight());

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support_dialog, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        MaterialGlyphButton refreshButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_refreshbutton_style);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing until the inner fragment has created its WebView.
                mInfoWebViewFragment.reload();
            }
        });

        // An explicit URL takes precedence over the Type's default; the Type still supplies the
        // title.
        String url = getUrl();
        mInfoWebViewFragment.setUrl(url != null ? url : mType.getUrl());
        mInfoWebViewFragment.getNavigationItem().setTitle(mType.getTitleId());
        mInfoWebViewFragment.getNavigationItem().setLeftButton(closeButton);
        mInfoWebViewFragment.getNavigationItem().setRightButton(refreshButton);
        mInfoWebViewFragment.getNavigationItem().setLeftPaddingDimenRes(R.dimen.zero);

        // The web fragment is pushed without animation, and the navigation fragment is placed into
        // support_container through the child fragment manager, tying its lifetime to this dialog.
        navigationFragment.pushFragmentAnimated(mInfoWebViewFragment, false);

        getChildFragmentManager().beginTransaction().
                replace(R.id.support_container, navigationFragment).
                commit();

        return rootView;
    }
}
