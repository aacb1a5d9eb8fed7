/*
 * Shows a tipping screen: a header with the charge total, and a row of tip choices built from the
 * tip levels in a TipsInfo, plus a no-tip choice and a custom-amount choice that opens a numpad
 * fragment. setTipsInfo must be called first: it builds one item per level and refreshes the
 * headers, and every later total or percentage is read from that TipsInfo. Tapping a level or
 * no-tip rounds its amount to cents and reports it at once through
 * EventListener.onTipAmountSelected. The custom choice instead shows the numpad, whose values are
 * capped by the maximum tip percentage in the current tip settings and reported only when enter is
 * pressed with a nonzero amount.
 */
package com.velmeren.UI.Shared.Components;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TipsView extends LinearLayout implements NumpadFragment.EventListener {

    /**
     * Current tip in currency units. It is only written through setTipAmount, so after any
     * selection it is rounded to cents.
     */
    private double mTipAmount = 0.0;

    private enum TipType {
        TIP,
        NO_TIP,
        CUSTOM
    }

    /**
     * One selectable tip item. NO_TIP and CUSTOM_TIP are shared instances with a null level, so
     * getTipAmountFor returns 0.0 for both; only TIP models carry a level that computes the
     * amount.
     */
    private static class TipModel {
        protected static final TipModel NO_TIP = new TipModel(TipType.NO_TIP, null);
        protected static final TipModel CUSTOM_TIP = new TipModel(TipType.CUSTOM, null);

        protected TipType mType;
        protected DBTip.Level mLevel;

        public DBTip.Level getTipLevel() {
            return mLevel;
        }

        protected TipModel(TipType type, DBTip.Level level) {
            mType = type;
            mLevel = level;
        }

        public TipType getType() {
            return mType;
        }

        public Double getTipAmountFor(final Double tippableTotal) {
            if (mLevel != null) {
                return mLevel.getTipAmountFor(tippableTotal);
            }
            return 0.0;
        }

        @Override
        public String toString() {
            if (getType() == TipType.NO_TIP) {
                return LocalizationManager.getString(R.string.tips_no_tips);
            } else if (getType() == TipType.CUSTOM) {
                return LocalizationManager.getString(R.string.tips_custom_amount);
            }

            DBTip.Level level = getTipLevel();
            if (level != null) {
                return level.toString();
            } else {
                // Reached only for a TIP model built with a null level.
                return "?";
            }
        }
    }

    /**
     * Starts with a null referent, so get() returns null until setFragmentManager is called.
     * Holding it weakly means the view does not keep the manager alive.
     */
    private WeakReference<FragmentManager> mManagerWeakReference = new WeakReference<>(null);

    private EventListener mListener;

    private TextView mTotalTextView;
    private TextView mDetailedTotalTextView;
    private FrameLayout mTipsScrollView;
    private ViewGroup mTipsLayout;
    private ViewGroup mCustomTipNumpadContainer;
    private View mCustomTipView;
    private View mNoTipView;
    private MaterialGlyphView mBackButton;

    private NumpadFragment mNumPadFragment = new NumpadFragment(R.layout.fragment_custom_tip_numpad);
    /**
     * Mirrors whether the custom numpad is open. invalidateCustomTip reads it to choose between
     * the selected look and the idle look.
     */
    private boolean mCustomTipInputState;

    private TipsInfo mTipsInfo;

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        mManagerWeakReference = new WeakReference<>(fragmentManager);
    }

    public interface EventListener {
        void onTipAmountSelected(double tipAmount);

        void onBackButtonClick();
    }

    public TipsInfo getTipsInfo() {
        return mTipsInfo;
    }

    /**
     * Rebuilds the tip items and headers from the new info. It must run before any tip is
     * selected, because invalidateView and the percentage math read totals from it.
     */
    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;
        setup();
        invalidateView();
    }

    private ArrayList<DBTip.Level> getTipLevels() {
        return getTipsInfo().getTipLevels();
    }

    private double getPaymentTotal() {
        return getTipsInfo().getPaymentTotal();
    }

    private double getTippableTotal() {
        return getTipsInfo().getTippableTotal();
    }

    private double getTipAmount() {
        return mTipAmount;
    }

    /**
     * Rounding here keeps the stored amount, the headers and the enter button check consistent to
     * cents, for example 4.567 becomes 4.57.
     */
    private void setTipAmount(double tipAmount) {
        mTipAmount = Money.roundToCents(tipAmount);
        invalidateView();
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize(context);
    }

    private void setCustomTipInputVisibility(boolean shouldVisible) {
        mCustomTipInputState = shouldVisible;

        // Without a fragment manager, only the state flag changes and the views stay as they were.
        FragmentManager fragmentManager = mManagerWeakReference.get();
        if (fragmentManager == null) {
            return;
        }

        // The numpad fragment is placed into the container on every call, open or close, before
        // the visibility of the container and the no-tip item is toggled.
        fragmentManager.beginTransaction().replace(R.id.custom_tip_numpad_container, mNumPadFragment).commit();
        mCustomTipNumpadContainer.setVisibility(mCustomTipInputState ? VISIBLE : GONE);
        mNoTipView.setVisibility(mCustomTipInputState ? GONE : VISIBLE);
        mNumPadFragment.setEnterButtonTitle(LocaleHelper.CLOSE);
        invalidateCustomTip();
    }

    private View.OnClickListener mTipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            TipModel tipModel = (TipModel) v.getTag();
            // The custom item opens the numpad instead of reporting a value. The scroll is posted
            // so that it runs after the pending layout, moving the scroll view to the tapped
            // item's bottom-right corner.
            if (tipModel.mType == TipType.CUSTOM) {
                setCustomTipInputVisibility(true);

                mTipsScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mTipsScrollView.scrollTo((int) v.getX() + v.getWidth(), (int) v.getY() + v.getHeight());
                    }
                });

                return;
            }

            onTipModelSelected(tipModel);
        }
    };

    /**
     * Method to init constructor items
     *
     * @param context a current context
     */
    private void instanceInitialize(Context context) {
        // Inflates into this view and attaches. The no-tip item comes from the layout rather than
        // from setupTips, so its tag and listener are wired here once.
        LayoutInflater.from(context).inflate(R.layout.view_tips, this, true);

        mBackButton = (MaterialGlyphView) findViewById(R.id.back_button);
        mTotalTextView = (TextView) findViewById(R.id.total_text_view);
        mDetailedTotalTextView = (TextView) findViewById(R.id.detailed_total_text_view);
        mTipsScrollView = (FrameLayout) findViewById(R.id.tips_scroll_view);
        mTipsLayout = (ViewGroup) findViewById(R.id.tips_layout);
        mCustomTipNumpadContainer = (ViewGroup) findViewById(R.id.custom_tip_numpad_container);

        mNoTipView = findViewById(R.id.no_tip_view);
        mNoTipView.setTag(TipModel.NO_TIP);
        mNoTipView.setOnClickListener(mTipClickListener);

        mNumPadFragment.setListener(this);

        // During construction mTipsInfo is still null, so this does nothing; the items are built
        // when setTipsInfo is called.
        setup();
    }

    /**
     * Method for setup tips data
     */
    private void setup() {
        if (mTipsLayout != null && mTipsInfo != null) {
            List<TipModel> tips = new ArrayList<>();
            for (DBTip.Level level : getTipLevels()) {
                tips.add(new TipModel(TipType.TIP, level));
            }
            // Custom goes to index 0 of the list. setupTips inserts each item at the front of the
            // layout, so the display order is reversed. Levels 10%, 15% and 20% give the list
            // [custom, 10, 15, 20] and children 20, 15, 10, custom, followed by any children left
            // in place.
            tips.add(0, TipModel.CUSTOM_TIP);
            setupTips(tips);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Views are looked up in the constructor, so this guard only matters if inflation did not
        // provide the back button.
        if (mBackButton == null) {
            return;
        }

        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        boolean isCustomerDisplayApp = Settings.isCustomerDisplayAppConfig();
        boolean isInCurrentDisplay = getDisplay() == display;
        // The back button shows only outside the customer-display configuration and when the view
        // is on the window manager's default display.
        boolean shouldShowBackButton = !isCustomerDisplayApp && isInCurrentDisplay;
        mBackButton.setVisibility(shouldShowBackButton ? VISIBLE : GONE);
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onBackButtonClick();
                }
            }
        });
    }

    /**
     * Method for update custom tip view data
     */
    private void invalidateCustomTip() {
        if (mCustomTipView == null) {
            return;
        }

        TextView tipTitle = ((TextView) mCustomTipView.findViewById(R.id.tip_title));
        TextView tipSubTitle = ((TextView) mCustomTipView.findViewById(R.id.tip_subtitle));

        // While the numpad is open, the subtitle shows the tip as a percentage of the tippable
        // total. For example, 4.50 on 30.00 gives 15.0. Locale.US keeps the decimal point a dot.
        if (mCustomTipInputState) {
            tipTitle.setText(Money.formatCurrency(getTipAmount()));
            tipSubTitle.setText(String.format(Locale.US, "%.1f%%", Money.roundToCents(getTipAmount() * 100.00 / getTippableTotal())));
        } else {
            tipSubTitle.setText(R.string.tips_custom_amount);
        }

        int titleColor = getContext().getResources().getColor(mCustomTipInputState ? android.R.color.white :
                                                                                    R.color.selected_text_color);

        tipTitle.setTextColor(titleColor);
        tipSubTitle.setTextColor(titleColor);
        tipSubTitle.setAllCaps(!mCustomTipInputState);

        mCustomTipView.setBackgroundResource(mCustomTipInputState ? R.drawable.shape_selected_rounded_item :
                                                                    R.drawable.selector_tip_type_background);

        tipTitle.setVisibility(mCustomTipInputState ? VISIBLE : GONE);
    }

    /**
     * Method for draw tips
     *
     * @param tipModels tips list
     */
    private void setupTips(List<TipModel> tipModels) {
        // Goes backwards so that removing a child does not shift the indices still to visit. Only
        // previously added tip items are removed; the no-tip view and untagged children stay.
        for (int i = mTipsLayout.getChildCount() - 1; i >= 0; i--) {
            View child = mTipsLayout.getChildAt(i);
            if (child != mNoTipView && child.getTag() instanceof TipModel) {
                mTipsLayout.removeViewAt(i);
            }
        }
        for (TipModel tipModel : tipModels) {
            View tipItemView = LayoutInflater.from(getContext()).inflate(R.layout.item_tip, mTipsLayout, false);
            // The custom item keeps a reference so that invalidateCustomTip can restyle it later.
            // Its texts come from that method rather than from the level.
            if (tipModel.mType == TipType.CUSTOM) {
                mCustomTipView = tipItemView;
                invalidateCustomTip();
            } else {
                ((TextView) tipItemView.findViewById(R.id.tip_title)).setText(tipModel.toString());
                ((TextView) tipItemView.findViewById(R.id.tip_subtitle)).setText(Money.formatCurrency(tipModel.getTipAmountFor(getTippableTotal()).doubleValue()));
            }
            mTipsLayout.addView(tipItemView, 0);
            tipItemView.setTag(tipModel);
            tipItemView.setOnClickListener(mTipClickListener);
        }
    }

    /**
     * Method for invalidate view and set total and detailed headers
     */
    public void invalidateView() {
        if (mTotalTextView == null || mDetailedTotalTextView == null) {
            return;
        }

        String totalHeader;
        String detailedHeader;

        // In the layout editor mTipsInfo is null, so fixed strings are shown instead of reading
        // totals.
        if (!isInEditMode()) {
            totalHeader = String.format("%s: %s", LocalizationManager.getString(R.string.tips_header_total_charge),
                                             Money.formatCurrency(getPaymentTotal() + getTipAmount()));

            // With payment 40.00 and tip 6.00, this reads as the formatted 40.00, a plus sign, the
            // formatted 6.00, and the lowercased tip label. A zero tip shows the add-tip prompt
            // instead.
            detailedHeader = getTipAmount() > 0
                    ? String.format("%s + %s %s",
                                    Money.formatCurrency(getPaymentTotal()),
                                    Money.formatCurrency(getTipAmount()),
                                    LocalizationManager.getString(R.string.receipt_tip).toLowerCase())
                    : LocalizationManager.getString(R.string.add_tip);
        } else {
            totalHeader = "Tips";
            detailedHeader = "Detailed tips";
        }

        mDetailedTotalTextView.setText(detailedHeader);
        mTotalTextView.setText(totalHeader);
    }

    @Override
    public void onNumpadValueChanged(final NumpadFragment numpadFragment, Number value) {
        double tipAmount = value.doubleValue();
        // This is the entered amount as a percentage of the tippable total, rounded to two
        // decimals, so that it can be compared with the settings cap.
        double tipAmountPercentage = Money.roundToCents(tipAmount * 100.00 / getTippableTotal());

        Double maxAllowedTipPercentage = DBTipSettings.currentTipSettings().maxAllowedTipPercentage;
        if (maxAllowedTipPercentage != null) {
            maxAllowedTipPercentage = Money.roundToCents(maxAllowedTipPercentage);
        }
        // Caps the amount. With a tippable total of 50.00 and a 25% cap, typing 20.00 (40%)
        // becomes 12.50. The listener is detached around setValue so that this method is not
        // re-entered should setValue report the change, and a toast tells the user why.
        if (maxAllowedTipPercentage != null && maxAllowedTipPercentage < tipAmountPercentage) {
            tipAmount = getTippableTotal() * maxAllowedTipPercentage / 100.00;
            numpadFragment.setListener(null);
            numpadFragment.setValue(tipAmount);
            numpadFragment.setListener(this);
            ICAlertDialog.toastMessage(R.string.tips_custom_amount_exceeds_max_allowed);
        }

        setTipAmount(Money.roundToCents(tipAmount));

       // The enter key reads close for a zero tip and done otherwise, matching what
       // onNumpadDidPressEnter will do.
       String closeTitle = getTipAmount() == 0.00 ? LocalizationManager.getString(R.string.app_general_close) :
                                                    LocalizationManager.getString(R.string.app_general_done);

        numpadFragment.setEnterButtonTitle(closeTitle);
        invalidateCustomTip();
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        // A zero custom tip just closes the numpad and reports nothing. Any other amount is passed
        // on as the selection.
        if (getTipAmount() == 0.00) {
            setCustomTipInputVisibility(false);
        } else {
            notifyListenerTipAmountSelected(getTipAmount());
        }
    }

    /**
     * Method for notify listener and send current value
     */
    public void onTipModelSelected(TipModel tipModel) {
        // For no-tip, this sets and reports 0.0. For a level, it reports that level's amount for
        // the tippable total, rounded to cents.
        setTipAmount(tipModel.getTipAmountFor(getTippableTotal()));
        notifyListenerTipAmountSelected(getTipAmount());
    }

    private void notifyListenerTipAmountSelected(double tipAmount) {
        // Without a listener, the selection only updates the headers.
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }
    }
}
