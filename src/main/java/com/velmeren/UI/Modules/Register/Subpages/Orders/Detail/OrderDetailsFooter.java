/*
 * Fills an order footer with totals, taxes, payments, rewards, notes, a signature, a barcode and
 * tee-sheet details, for either screen display or a printed receipt. A caller builds
 * OrderFooterInfo from a DBOrder, may set the receipt settings, the visible-field bitmask and the
 * row layout, and then calls fillWithOrderFooterInfo. That call writes the values first, then the
 * bottom HTML block, then visibility, then the tax and payment list adapters. View tags carry
 * state between these steps: the taxes list tag holds the tax-plus-fee amount, and the service
 * rows' tags hold a hide flag. The render mode and receipt type in ReceiptSettings decide which
 * parts appear and which HTML is built.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderTax;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCheckIn;
import com.velmeren.Syncronization.Specific.TeeSheet.TeeSheetCustomer;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class OrderDetailsFooter extends LinearLayout {
    /**
     * Every bit from 0 to 30 is set, so isFieldVisible returns true for each of the single-bit
     * flags below.
     */
    public static final int ALL_FIELDS = Integer.MAX_VALUE;
    /**
     * Each flag is one bit, so flags combine with |; for example SUB_TOTAL | TOTAL = 1 + 32 = 33
     * keeps only those two rows among the rows that isFieldVisible checks.
     */
    public static int SUB_TOTAL = 1 << 0;
    public static int DISCOUNT = 1 << 1;
    public static int TIP = 1 << 2;
    public static int SERVICE_FEE = 1 << 3;
    public static int SERVICE_DISCOUNT = 1 << 4;
    public static int TOTAL = 1 << 5;
    public static int EARNED_REWARDS = 1 << 6;
    public static int REDEEMED_REWARDS = 1 << 7;
    public static int PAID_BALANCE = 1 << 8;
    public static int TAXES = 1 << 9;
    public static int PAYMENTS = 1 << 10;

    protected View mDividerView;
    protected TextView mNotesText;
    protected TextViewFormItem mSubtotalItem;
    protected TextViewFormItem mDiscountItem;
    protected ListView mTaxesListView;
    protected TextViewFormItem mTipsItem;
    protected TextViewFormItem mServiceFeeItem;
    protected TextViewFormItem mServiceDiscountItem;
    protected TextViewFormItem mTotalItem;
    protected TextViewFormItem mEarnedRewardPointsItem;
    protected TextViewFormItem mRedeemedRewardPointsItem;
    protected TextViewFormItem mPaidBalanceItem;
    protected TextView mPaymentDescriptionTextView;

    private ListView mPaymentsListView;

    protected View mBottomLayout;
    protected TextView mReceiptTextTextView;
    protected View mTeeSheetDetailsContainer;

    protected TextView mTeeSheetCourseInfoTextView;
    protected TextView mTeeSheetTeeTimeTextView;
    protected TextView mTeeSheetPlayersInfoTextView;
    protected TextView mTeeSheetCaptainNameTextView;

    protected ImageView mBarcodeImageView;

    protected TextView mOrderNumberTextView;
    protected TextView mReceiptTypeTextView;
    protected ImageView mSignatureImageView;
    protected TextView mSignatureText;
    protected TextView mTotalItemsCount;
    protected TextView mBigReferenceNumberItem;

    /**
     * Read only in setup, which runs once from a constructor. The two-argument constructor assigns
     * this before calling setup, so changing it afterwards has no effect. setup reads it through
     * the overridable getLayoutResId, and a subclass override of that getter runs during super
     * construction, before the subclass's own fields are set.
     */
    private int mLayoutResId = R.layout.view_order_detail_footer;
    /**
     * Both adapters inflate this layout for each new row in getView, so a change only applies to
     * rows inflated after it.
     */
    private int mPaymentInfoItemResId = R.layout.order_detail_text_view_form_item;

    /**
     * Bitmask of the flags above, tested by isFieldVisible in updateItemsVisibility; the default
     * shows every flagged row.
     */
    private int mVisibleTotalFields = ALL_FIELDS;
    /**
     * Read while fillWithOrderFooterInfo runs, so setReceiptSettings must come before that call to
     * have any effect on the output.
     */
    private ReceiptSettings mSettings = new ReceiptSettings();

    public OrderDetailsFooter(Context context) {
        super(context);
        setup();
    }

    /**
     * The layout id is stored before setup so that setup inflates this layout rather than the
     * default one.
     */
    public OrderDetailsFooter(Context context, int layoutResId) {
        super(context);
        mLayoutResId = layoutResId;
        setup();
    }

    public OrderDetailsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup();
    }

    public OrderDetailsFooter(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup();
    }

    /**
     * The value is read lazily in the adapters' getView, so rows that are already inflated keep
     * their old layout.
     */
    public void setPaymentInfoItemResId(int paymentInfoItemResId) {
        this.mPaymentInfoItemResId = paymentInfoItemResId;
    }

    public void setReceiptSettings(ReceiptSettings receiptSettings) {
        this.mSettings = receiptSettings;
    }

    public int getLayoutResId() {
        return mLayoutResId;
    }

    /**
     * Applied only inside fillWithOrderFooterInfo, so call this before filling, or fill again
     * afterwards.
     */
    public void setVisibleTotalFields(int visibleTotalFields) {
        this.mVisibleTotalFields = visibleTotalFields;
    }

    /**
     * Inflates the layout as children of this LinearLayout and caches its views. Later code
     * null-checks some of them (divider, notes, payment description, item count, reference number,
     * bottom layout), so a layout may leave those out. mTotalItem is dereferenced right here, so
     * any layout used must contain a totalItem view.
     */
    private void setup() {
        inflate(getContext(), getLayoutResId(), this);

        mDividerView = findViewById(R.id.dividerLine);
        mNotesText = findViewById(R.id.notesText);
        mSubtotalItem = findViewById(R.id.subtotalItem);
        mDiscountItem = findViewById(R.id.discountItem);
        mTaxesListView = findViewById(R.id.taxesListView);
        mTipsItem = findViewById(R.id.tipsItem);
        mServiceFeeItem = findViewById(R.id.serviceFeeItem);
        mServiceDiscountItem = findViewById(R.id.serviceDiscountItem);
        mTotalItem = findViewById(R.id.totalItem);
        mEarnedRewardPointsItem = findViewById(R.id.earnedRewardPointsItem);
        mRedeemedRewardPointsItem = findViewById(R.id.redeemedRewardPointsItem);
        mPaidBalanceItem = findViewById(R.id.paidBalanceItem);
        mPaymentDescriptionTextView = findViewById(R.id.paymentDescription);
        mPaymentsListView = findViewById(R.id.paymentsListView);
        mBottomLayout = findViewById(R.id.bottom_layout);
        mReceiptTextTextView = findViewById(R.id.receiptText);
        mTeeSheetDetailsContainer = findViewById(R.id.teeSheetDetails);

        mTeeSheetCourseInfoTextView = findViewById(R.id.courseInfoTextView);
        mTeeSheetTeeTimeTextView = findViewById(R.id.teeTimeTextView);
        mTeeSheetPlayersInfoTextView = findViewById(R.id.playersInfoTextView);
        mTeeSheetCaptainNameTextView = findViewById(R.id.captainNameTextView);

        mBarcodeImageView = findViewById(R.id.barcodeImageView);
        mOrderNumberTextView = findViewById(R.id.orderNumber);
        mReceiptTypeTextView = findViewById(R.id.receiptType);
        mSignatureImageView = findViewById(R.id.signatureImageView);
        mSignatureText = findViewById(R.id.signatureText);
        mTotalItemsCount = findViewById(R.id.totalItemsCount);

        mBigReferenceNumberItem = findViewById(R.id.referenceNumber);

        mTotalItem.getTitleTextView().setTypeface(null, Typeface.BOLD);
        mTotalItem.getValueTextView().setTypeface(null, Typeface.BOLD);
    }

    /**
     * Returns without touching any view when there is no current company. The steps run in a fixed
     * order: the tags and payment-description text set here are read later by
     * updateItemsVisibility and setupTaxesList, so those two calls must stay after the value
     * assignments.
     */
    public void fillWithOrderFooterInfo(OrderFooterInfo orderFooterInfo) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null)
            return;

        DBOrder order = orderFooterInfo.order;

        // A positive service fee counts as CDP ordering even when the order flag is off; the
        // service fee and service discount rows are shown only in that case.
        boolean isCDPOrdering = order.isCdpEnabled() || (orderFooterInfo.serviceFee > 0);

        mDiscountItem.setValue(Money.formatCurrency(orderFooterInfo.discount));
        // The sum is autoboxed to a Double and read back by setupTaxesList. OrderFooterInfo.create
        // sets both tax and fee to 0, so the tag is 0.0 unless the caller changes them first.
        mTaxesListView.setTag(orderFooterInfo.tax + orderFooterInfo.fee);
        mServiceFeeItem.setValue(Money.formatCurrency(orderFooterInfo.serviceFee));
        // The tag stores a hide flag (true when not CDP), which updateItemsVisibility casts back
        // to Boolean.
        mServiceFeeItem.setTag(!isCDPOrdering);
        mServiceFeeItem.setTitle(orderFooterInfo.serviceFeeName);
        // The discount is negated for display, so a service discount of 2.50 is shown as a
        // negative 2.50.
        mServiceDiscountItem.setValue(Money.formatCurrency(-orderFooterInfo.serviceDiscount));
        mServiceDiscountItem.setTag(!isCDPOrdering);
        mServiceDiscountItem.setTitle(orderFooterInfo.serviceDiscountName);
        showTipsInfo(orderFooterInfo);
        showTotalInfo(orderFooterInfo);

        DBLoyaltyProgram program = DBLoyaltyProgram.currentProgram();
        // The title reads as points only when a loyalty program exists and has points enabled for
        // customer receipts; otherwise the generic rewards title is used.
        boolean showPoints = program != null && program.showPointsOnCustomerReceipts;

        mEarnedRewardPointsItem.setTitle(LocalizationManager.getString(showPoints ?
                R.string.receipt_estimated_reward_points :
                R.string.receipt_estimated_rewards));

        mEarnedRewardPointsItem.setValue(DBLoyaltyProgram.formatReward(order.earnedRewardPoints, false));
        mRedeemedRewardPointsItem.setValue(Money.formatCurrency(order.rewardPoints));
        mPaidBalanceItem.setValue(Money.formatCurrency(order.frwdBalance));

        String footerText = "";
        // Only credit card slips put a payment description here. For that type the helper returns
        // just the split and payment header, with no html wrapper. Check prints place their
        // description in the bottom receipt text instead.
        if (mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            footerText += getPaymentDescriptionHtmlForOrder(order);
        }
        // An empty string gives an empty text, and updateItemsVisibility hides the view on that
        // basis.
        if (mPaymentDescriptionTextView != null) {
            mPaymentDescriptionTextView.setText(Html.fromHtml(footerText));
        }

        updateBottomInfo(order);
        updateItemsVisibility(order);
        setupTaxesList(order);
        setupPaymentList(order);
    }

    /**
     * Protected so that a subclass can change how tips are shown.
     */
    protected void showTipsInfo(OrderFooterInfo orderFooterInfo) {
        mTipsItem.setValue(Money.formatCurrency(orderFooterInfo.tips));
    }

    protected void showTotalInfo(OrderFooterInfo orderFooterInfo) {
        // In Canadian French the total title is upper-cased and gets the prefix "chèque ". The
        // startsWith check stops a second fill from adding the prefix again; for example "Total"
        // becomes "chèque TOTAL" once and then stays the same.
        if (Locale.getDefault().equals(Locale.CANADA_FRENCH)) {
            if (!mTotalItem.getTitle().startsWith("chèque ")) {
                String chequeTotal = "chèque " + mTotalItem.getTitle().toUpperCase();
                mTotalItem.setTitle(chequeTotal);
            }

            mSubtotalItem.setTitle(mSubtotalItem.getTitle().toUpperCase());
        }

        mSubtotalItem.setValue(Money.formatCurrency(orderFooterInfo.subTotal));
        mTotalItem.setValue(Money.formatCurrency(orderFooterInfo.total));

        // Only for layouts that have the count view. Kitchen prints use the localized plural
        // resource, and every other mode uses a fixed English string; for example a count of 3
        // gives "Items sold: 3".
        if (mTotalItemsCount != null) {
            boolean isKitchenPrint = (mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT);
            int count = mSettings.getPrintableItemsCount();
            String kitchenTotalItemsString = LocalizationManager.getQuantityString(R.plurals.items_format, count, count);
            String receiptTotalItemsString = String.format("Items sold: %s", count);
            mTotalItemsCount.setText(isKitchenPrint ? kitchenTotalItemsString : receiptTotalItemsString);
        }

    }

    /**
     * Builds one HTML block for the receipt text: the check payment description (CHECK_PRINT
     * only), the credit card slips (RECEIPT_PRINT only) and the company receipt text (print modes
     * only). It then sets the signature, barcode, receipt type and tee-sheet details. It is
     * skipped when the layout has no bottom layout; the views under it are used without null
     * checks.
     */
    private void updateBottomInfo(final DBOrder order) {
        DBCompany company = DBCompany.currentCompany();
        if (company == null || order == null || mBottomLayout == null)
            return;

        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
        String orderNumber = String.valueOf(order.getOrderId());

        // For example, order id 1234 gives "* 1234 *"; updateItemsVisibility later adds a leading
        // newline to this text for kitchen prints.
        mOrderNumberTextView.setText(String.format("* %s *", orderNumber));

        String htmlString = "";
        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.CHECK_PRINT) {
            htmlString += getPaymentDescriptionHtmlForOrder(order);
        }
        htmlString += getCreditCardSlipsHtmlForOrder(order);

        if (company.receiptText != null && isPrintMode) {
            htmlString += "<br/>" + company.receiptText + "<br/>";
        }

        final Bitmap signatureBitmap = getSignature(order);
        // The marker text means the slip HTML draws the signature inline through the image getter
        // below, so the separate ImageView is not used. A dotted run in the HTML means the slip
        // already has its own signature line.
        boolean usesLocalSignature = htmlString.contains("SIGNATURE CAPTURED ELECTRONICALLY");
        boolean requireSignatureLine = htmlString.contains(".....");
        boolean shouldDrawSignatureLine = company.enableCreditCardSignature &&
                mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT &&
                mSettings.getReceiptType().isSignatureLineRequired();
        // True when a bitmap exists, or else when all three of these hold: the HTML has no dotted
        // line, a signature line is wanted, and the order has signature-based payments. Example:
        // no bitmap, signatures enabled, RECEIPT_PRINT, a type that needs a line, no "....." in
        // the HTML and a card payment gives true, so an empty image plus a printed line for manual
        // signing.
        boolean drawSignatureLineNow = signatureBitmap != null ||
                !(requireSignatureLine || !shouldDrawSignatureLine || !order.hasSignatureBasedPayments());

        // Nothing in this class sets these two views back to hidden, so their hidden state comes
        // only from the layout.
        if (drawSignatureLineNow && !usesLocalSignature) {
            // If we don't draw signatureBitmap into HTML, use ImageView to display it above .....
            mSignatureImageView.setVisibility(View.VISIBLE);
            if (signatureBitmap != null) {
                mSignatureImageView.setImageBitmap(signatureBitmap);
            }
            // Drawing signature line underneath the image
            mSignatureText.setVisibility(View.VISIBLE);
            mSignatureText.setText(String.format(".......................................\n%s", DBCompany.getSignatureLineText()));
        }

        // Html calls the getter for each img tag with its src. A src that starts with the
        // signature marker gets the decoded bitmap, with bounds set to its intrinsic size so the
        // span has a size to lay out. Every other source gets null.
        Spanned spannedHtml = Html.fromHtml(htmlString, new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String source) {
                if (signatureBitmap != null && source.startsWith("SIGNATURE CAPTURED ELECTRONICALLY")) {
                    BitmapDrawable drawable = new BitmapDrawable(getResources(), signatureBitmap);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                    return drawable;
                }

                return null;
            }
        }, null);

        mReceiptTextTextView.setText(spannedHtml);

        // Barcodes are only made in print mode for non-food businesses. An order number longer
        // than 10 characters gets a 400-wide image, and shorter ones 256; for example "12345"
        // gives 256 by 56. A null result leaves the previous image in place.
        if (isPrintMode && !company.getBusinessType().isFoodBusiness()) {
            int barcodeWidth = orderNumber.length() > 10 ? 400 : 256;
            Bitmap barcode = ReceiptPrinting.createBarcodeImage(orderNumber, barcodeWidth, 56);
            if (barcode != null) {
                mBarcodeImageView.setImageBitmap(barcode);
            }
        }

        mReceiptTypeTextView.setText(mSettings.getReceiptType().toString());

        // Tee-sheet text is filled whenever check-in info exists, but updateItemsVisibility shows
        // its container only on starter copies.
        TeeSheetCheckIn teeSheetCheckinInfo = order.getCustomAttributes().teeSheetCheckinInfo;

        if (teeSheetCheckinInfo != null) {
            int numPlayers = teeSheetCheckinInfo.customers.size();
            String teeTime = LocalizationManager.formatDate(teeSheetCheckinInfo.teeTime, 1);
            // A missing starting tee gives an empty value, so the course line ends with "Tee #".
            String tee = teeSheetCheckinInfo.startingTee != null ? teeSheetCheckinInfo.startingTee : "";
            mTeeSheetCourseInfoTextView.setText(String.format("%s - Tee #%s", teeSheetCheckinInfo.courseName, tee));
            mTeeSheetTeeTimeTextView.setText(teeTime);
            // For example, 1 gives "1 player" and 3 gives "3 players".
            mTeeSheetPlayersInfoTextView.setText(String.format("%s player%s", String.valueOf(numPlayers), numPlayers > 1 ? "s" : ""));
            if (numPlayers > 0) {
                // The captain is the first non-null customer with a positive customerId. When
                // there is none, the captain text keeps whatever it held before.
                TeeSheetCustomer teeSheetCaptain = ListHelper.firstOrDefault(teeSheetCheckinInfo.customers, new ListHelper.ItemDelegate<TeeSheetCustomer, Boolean>() {
                    @Override
                    public Boolean getItem(TeeSheetCustomer item) {
                        return item != null && item.customerId > 0;
                    }
                });
                if (teeSheetCaptain != null) {
                    mTeeSheetCaptainNameTextView.setText(String.format("%s %s", teeSheetCaptain.firstName, teeSheetCaptain.lastName));
                }
            }
        }
    }

    /**
     * Bitwise test against the mask; for example, with mask 33 (SUB_TOTAL | TOTAL), TIP = 4 gives
     * 33 & 4 = 0, so false.
     */
    private boolean isFieldVisible(int fieldType) {
        return (mVisibleTotalFields & fieldType) != 0;
    }

    /**
     * Decides each view's visibility from the render mode, receipt type, business type, field mask
     * and the order's amounts, and shrinks text for kitchen prints. It reads the tags and the
     * payment description set earlier in fillWithOrderFooterInfo, so it must run after them.
     */
    private void updateItemsVisibility(DBOrder order) {
        final ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        final ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();
        DBCompany company = DBCompany.currentCompany();
        boolean isRestaurant = company != null && company.getBusinessType().isRestaurant();

        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(renderMode);
        boolean isDisplayMode = ReceiptSettings.RenderMode.isDisplayMode(renderMode);
        boolean isKitchenPrint = renderMode == ReceiptSettings.RenderMode.KITCHEN_PRINT;
        boolean isStarterCopy = receiptType == ReceiptSettings.ReceiptType.STARTER_COPY;
        boolean isGiftReceipt = ReceiptSettings.ReceiptType.isGiftReceipt(receiptType);
        boolean isGiftCardSlip = receiptType == ReceiptSettings.ReceiptType.GIFT_CARD_SLIP;
        boolean isReceiptPrint = isPrintMode && !isKitchenPrint;

        // Kitchen prints and gift receipts hide every money row: subtotal, discount, taxes,
        // service rows, tips, total, rewards, balance, payment description and payments.
        boolean hideTotalInfo = isKitchenPrint || isGiftReceipt;
        // Visibility needs a non-restaurant business and the OrderBarcode designer field, while
        // updateBottomInfo only makes the image for non-food businesses; both must hold for a
        // barcode to appear.
        boolean showBarcode = isReceiptPrint && !isGiftCardSlip && !isRestaurant && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderBarcode);

        boolean showDividerLine = receiptType != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP && !order.getItems().isEmpty();
        boolean showNotesText = false;
        // Kitchen prints show kitchen notes and all other modes show order notes, both passed
        // through the order's formatter.
        String orderNotes = isKitchenPrint ? order.getKitchenNotes() : order.getOrderNotes();
        String notesText = order.getFormattedNotes(orderNotes);
        // Notes need non-empty text and a print mode. After that, display mode and kitchen prints
        // always show them, while other prints follow the OrderNotes designer field.
        if (!TextUtils.isEmpty(notesText) && isPrintMode) {
            showNotesText = isDisplayMode || isKitchenPrint || mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.OrderNotes);
        }

        // Footer text is left off kitchen prints, starter copies and gift card slips, and
        // otherwise follows the FooterText designer field.
        boolean showFooterText = !isKitchenPrint && !isStarterCopy && !isGiftCardSlip && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.FooterText);

        if (mDividerView != null) {
            mDividerView.setVisibility(showDividerLine ? VISIBLE : GONE);
        }

        if (mNotesText != null) {
            mNotesText.setText(notesText);
            mNotesText.setVisibility(showNotesText ? VISIBLE : GONE);
        }
        mSubtotalItem.setHidden(hideTotalInfo || !isFieldVisible(SUB_TOTAL));
        // The zero test reads order.discount, which can differ from the OrderFooterInfo discount
        // shown in the row.
        mDiscountItem.setHidden(hideTotalInfo || order.discount == 0 || !isFieldVisible(DISCOUNT));
        mTaxesListView.setVisibility(hideTotalInfo || !isFieldVisible(TAXES) ? GONE : VISIBLE);

        // The casts unbox the Boolean tags set in fillWithOrderFooterInfo, where true means the
        // order is not CDP and the row stays hidden.
        mServiceFeeItem.setHidden(hideTotalInfo || (Boolean) mServiceFeeItem.getTag() || !isFieldVisible(SERVICE_FEE));
        mServiceDiscountItem.setHidden(hideTotalInfo || (Boolean) mServiceDiscountItem.getTag() || !isFieldVisible(SERVICE_DISCOUNT));
        mTipsItem.setHidden(hideTotalInfo || order.tips == 0 || !isFieldVisible(TIP));
        mTotalItem.setHidden(hideTotalInfo || !isFieldVisible(TOTAL));

        if (mTotalItemsCount != null) {
            mTotalItemsCount.setVisibility(isPrintMode && !isGiftCardSlip ? VISIBLE : GONE);
        }

        // The reference number is shown only for restaurants, in print mode, when it is non-empty
        // and the receipt is neither a gift receipt nor a kitchen print.
        if (mBigReferenceNumberItem != null) {
            String bigReferenceNumber = order.getOrderReference();
            boolean showReferenceNumber = !TextUtils.isEmpty(bigReferenceNumber) && isRestaurant && isPrintMode && !isGiftReceipt && !isKitchenPrint;
            mBigReferenceNumberItem.setVisibility(showReferenceNumber ? VISIBLE : GONE);
            mBigReferenceNumberItem.setText(bigReferenceNumber);
        }

        mEarnedRewardPointsItem.setHidden(hideTotalInfo || order.earnedRewardPoints == 0 || !isFieldVisible(EARNED_REWARDS));
        mRedeemedRewardPointsItem.setHidden(hideTotalInfo || order.rewardPoints == 0 || !isFieldVisible(REDEEMED_REWARDS));
        mPaidBalanceItem.setHidden(hideTotalInfo || order.frwdBalance == 0 || !isFieldVisible(PAID_BALANCE));

        // The text is non-empty only for credit card slips, because fillWithOrderFooterInfo sets
        // an empty string for every other type.
        if (mPaymentDescriptionTextView != null) {
            boolean showPaymentDescriptionText = !TextUtils.isEmpty(mPaymentDescriptionTextView.getText());
            mPaymentDescriptionTextView.setVisibility(!hideTotalInfo && showPaymentDescriptionText ? VISIBLE : GONE);
        }

        mPaymentsListView.setVisibility(hideTotalInfo || !isFieldVisible(PAYMENTS) ? GONE : VISIBLE);

        // Same guard as in updateBottomInfo, so these views are only handled when the bottom block
        // exists.
        if (mBottomLayout != null) {
            mReceiptTextTextView.setVisibility(showFooterText ? VISIBLE : GONE);
            mTeeSheetDetailsContainer.setVisibility(isStarterCopy ? VISIBLE : GONE);
            mOrderNumberTextView.setVisibility(isPrintMode && !isGiftCardSlip ? VISIBLE : GONE);
            mBarcodeImageView.setVisibility(showBarcode ? VISIBLE : GONE);
            mReceiptTypeTextView.setVisibility(isReceiptPrint ? VISIBLE : GONE);
        }

        // getDimension returns pixels, and dividing by density gives dp, which the DIP unit
        // multiplies back. For example, 24 px at density 2 gives 12 dp and renders as 24 px again.
        Resources resources = getContext().getResources();
        float density = resources.getDisplayMetrics().density;

        float smallTextSizeDp = resources.getDimension(R.dimen.fixed_small_kitchen_receipt_font_size) / density;
        float largeTextSizeDp = resources.getDimension(R.dimen.fixed_large_font_size) / density;

        if (mOrderNumberTextView != null) {
            mOrderNumberTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isKitchenPrint ? smallTextSizeDp : largeTextSizeDp);
            // Kitchen prints get a newline before the "* id *" text that updateBottomInfo set in
            // this same fill.
            mOrderNumberTextView.setText(String.format("%s%s", isKitchenPrint ? "\n" : "", mOrderNumberTextView.getText()));
        }

        if (isKitchenPrint) {
            if (mNotesText != null) {
                mNotesText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSizeDp);
            }
            if (mTotalItemsCount != null) {
                mTotalItemsCount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, smallTextSizeDp);
            }
        }
    }

    /**
     * Leaves out tax rows marked deleted; protected so that a subclass can choose which taxes are
     * listed.
     */
    protected List<DBOrderTax> getTaxes(DBOrder order) {
        return ListHelper.filter(order.getOrderTaxes(), new ListHelper.ItemDelegate<DBOrderTax, Boolean>() {
            @Override
            public Boolean getItem(DBOrderTax item) {
                return !item.isDeleted;
            }
        });
    }

    /**
     * The tax-plus-fee amount from the tag decides whether one extra "Tax" row is added after the
     * sorted order taxes. That row's amount is the tag value when it is non-zero, else order.taxes
     * when non-zero, else order.tax. Example: tag 0, no tax rows, taxes 0 and tax 1.25 gives a
     * single "Tax" row of 1.25.
     */
    private void setupTaxesList(DBOrder order) {
        // The tag holds a boxed Double written in fillWithOrderFooterInfo; the comparisons below
        // unbox it.
        Double feeAmount = (Double) mTaxesListView.getTag();
        List<DBOrderTax> orderTaxes = getTaxes(order);

        // The negated type-value difference puts higher type values first, and the second
        // comparator orders names alphabetically.
        ListHelper.orderBy(orderTaxes, new ListHelper.ItemCompareDelegate<DBOrderTax>() {
            @Override
            public Integer compare(DBOrderTax item1, DBOrderTax item2) {
                return -(item1.getType().getValue() - item2.getType().getValue());
            }
        }, new ListHelper.ItemCompareDelegate<DBOrderTax>() {
            @Override
            public Integer compare(DBOrderTax item1, DBOrderTax item2) {
                return item1.name.compareTo(item2.name);
            }
        });

        // A row is also added when no undeleted taxes remain, so the list never shows empty. The
        // row's rate is set to 0.
        if (feeAmount != 0 || orderTaxes.size() == 0) {
            DBOrderTax tax = new DBOrderTax();
            tax.name = LocalizationManager.getString(R.string.receipt_tax);
            tax.rate = 0;
            tax.amount = feeAmount != 0 ? feeAmount : (order.taxes != 0 ? order.taxes : order.tax);
            orderTaxes.add(tax);
        }
        mTaxesListView.setAdapter(new TaxesAdapter(orderTaxes));
    }

    private void setupPaymentList(DBOrder order) {
        List<DBPayment> paymentsList = getVisiblePaymentsForOrder(order);
        mPaymentsListView.setAdapter(new PaymentsAdapter(paymentsList));
    }

    /**
     * A credit card slip lists one payment: the slip at the print index, or the first slip when
     * the index is too large (for example, index 3 with 2 slips uses index 0). Other types list
     * all payments. Rows are then dropped unless they have a non-zero amount, non-empty details or
     * are LevelUp.
     */
    protected List<DBPayment> getVisiblePaymentsForOrder(DBOrder order) {
        List<DBPayment> payments = new ArrayList<>();

        if (mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            List<DBPayment> paymentsWithSlips = order.getPaymentsWithCreditCardSlips();

            int paymentsIndex = mSettings.getPrintIndex() < paymentsWithSlips.size() ? mSettings.getPrintIndex() : 0;
            if (!paymentsWithSlips.isEmpty()) {
                payments.add(paymentsWithSlips.get(paymentsIndex));
            }
        } else {
            payments.addAll(order.getPayments());
        }

        return ListHelper.filter(payments, new ListHelper.ItemDelegate<DBPayment, Boolean>() {
            @Override
            public Boolean getItem(DBPayment item) {
                return item.paymentAmount != 0 || !TextUtils.isEmpty(item.getPaymentDetails()) || item.isLevelUp();
            }
        });
    }

    /**
     * Only RECEIPT_PRINT gets slip HTML. A credit card slip renders one payment, using the same
     * index fallback as getVisiblePaymentsForOrder, and any other type joins every slip in list
     * order.
     */
    private String getCreditCardSlipsHtmlForOrder(DBOrder order) {
        if (mSettings.getRenderMode() != ReceiptSettings.RenderMode.RECEIPT_PRINT) {
            return "";
        }

        List<DBPayment> paymentsWithSlips = order.getPaymentsWithCreditCardSlips();
        if (paymentsWithSlips.isEmpty()) {
            return "";
        }

        String htmlString = "";
        if (mSettings.getReceiptType() == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) {
            int paymentsIndex = mSettings.getPrintIndex() < paymentsWithSlips.size() ? mSettings.getPrintIndex() : 0;
            DBPayment payment = paymentsWithSlips.get(paymentsIndex);
            htmlString += payment.getCreditCardReceiptHtml(mSettings.getReceiptType());
        } else {
            for (DBPayment payment : paymentsWithSlips) {
                htmlString += payment.getCreditCardReceiptHtml(mSettings.getReceiptType());
            }
        }

        return htmlString;
    }

    /**
     * A signature is read only for RECEIPT_PRINT with a type that needs a signature line. The
     * Base64 string is decoded into a bitmap, and a PAX provider's bitmap goes through eraseColor
     * with white. Any exception during decoding is printed and gives null, which callers treat as
     * no signature.
     */
    private Bitmap getSignature(DBOrder order) {
        if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.RECEIPT_PRINT &&
                mSettings.getReceiptType().isSignatureLineRequired()) {

            DBPayment payment = order.getPaymentWithSignature();
            if (payment != null) {
                try {
                    byte[] signatureData = Base64.decode(payment.signature, Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(signatureData, 0, signatureData.length);
                    if (payment.creditCardProviderId != null && payment.creditCardProviderId.equals(DBCompany.MerchantType.PAX.getProviderId())) {
                        bitmap = ReceiptPrinting.eraseColor(bitmap, Color.WHITE);
                    }
                    return bitmap;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns an empty string unless the mode is CHECK_PRINT or the type is a credit card slip,
     * and also for negative totals. It builds a header for split checks or multiple slips; slips
     * get only that header. Checks then add tip and grand-total blanks plus a tip guide when tips
     * are enabled, all wrapped in html tags.
     */
    private String getPaymentDescriptionHtmlForOrder(DBOrder order) {
        final ReceiptSettings.RenderMode renderMode = mSettings.getRenderMode();
        final ReceiptSettings.ReceiptType receiptType = mSettings.getReceiptType();

        if ((renderMode != ReceiptSettings.RenderMode.CHECK_PRINT && receiptType != ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP) || order.total < 0) {
            return "";
        }

        boolean isCreditCardSlip = receiptType == ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP;
        DBCompany company = DBCompany.currentCompany();
        boolean tipsEnabled = company != null && company.tipsEnabled;

        int splitCount = order.getCheckSplitCount();
        ArrayList<Double> splits = order.getSplitTotals(splitCount);
        // An out-of-range print index falls back to the first split, the same way the slip index
        // does.
        int splitIndex = mSettings.getPrintIndex() < splits.size() ? mSettings.getPrintIndex() : 0;

        String htmlString = "";

        if (splitCount > 1 || (isCreditCardSlip && order.getPaymentsWithCreditCardSlips().size() > 1)) {
            if (splitCount > 1) {
                htmlString += String.format("<b> Split by %s </b><br/><br/>", splitCount);
            }

            if (isCreditCardSlip) {
                int paymentsCount = order.getPaymentsWithCreditCardSlips().size();
                // Uses the raw print index; for example, index 1 with 3 slips gives "Payment 2 of
                // 3".
                htmlString += String.format("<b> Payment %s of %s </b><br/>", mSettings.getPrintIndex() + 1, paymentsCount);
            } else {
                // The balance due for this check is the split total at splitIndex, rounded to
                // cents.
                htmlString += String.format("<b> Check %s of %s </b><br/><br/><br/>", splitIndex + 1, splitCount);
                htmlString += String.format(" BALANCE DUE: &nbsp; %s<br/><br/>", Money.formatCurrency(Money.roundToCents(splits.get(splitIndex))));
            }
        }

        if (isCreditCardSlip) {
            return htmlString;
        }

        if (tipsEnabled) {
            htmlString += "&nbsp;&nbsp;&nbsp; TIP AMOUNT: &nbsp; ________________ <br/><br/>";
            htmlString += "&nbsp;&nbsp; GRAND TOTAL: &nbsp; ________________ <br/><br/>";

            // The guide uses each check's share of the subtotal excluding tax. Example: 90.00
            // split 2 gives 45.00, so 15% = 6.75, 18% = 8.10 and 20% = 9.00.
            double subtotal = order.subtotalExclTax / splitCount;

            double tip15 = subtotal * 0.15;
            double tip18 = subtotal * 0.18;
            double tip20 = subtotal * 0.20;

            // %% makes String.format print a literal percent sign.
            htmlString += String.format("<br/> Tip Guide <br/> 15%% = %s &nbsp;&nbsp; 18%% = %s &nbsp;&nbsp; 20%% = %s <br/><br/>",
                    Money.formatCurrency(Money.roundToCents(tip15)),
                    Money.formatCurrency(Money.roundToCents(tip18)),
                    Money.formatCurrency(Money.roundToCents(tip20)));
        }

        return "<html><body>" + htmlString + "</html></body>";
    }

    /**
     * Holds the amounts that the footer shows. create copies them from the order. The fields are
     * public and mutable, so a caller can adjust them, for example tax and fee, which start at 0,
     * before passing the object to fillWithOrderFooterInfo.
     */
    public static class OrderFooterInfo {

        public final DBOrder order;
        public double serviceFee;
        public double serviceDiscount;
        public double subTotal;
        public double discount;

        public String serviceFeeName;
        public String serviceDiscountName;
        public double fee;
        public double tax;
        public double tips;
        public double total;

        private OrderFooterInfo(DBOrder order) {
            this.order = order;
        }

        public static OrderFooterInfo create(DBOrder order) {
            OrderFooterInfo orderFooterInfo = new OrderFooterInfo(order);
            orderFooterInfo.fillWithOrder(order);
            return orderFooterInfo;
        }

        /**
         * Protected so that a subclass can fill the values differently; create calls it right
         * after construction.
         */
        protected void fillWithOrder(DBOrder order) {
            serviceFee = order.getServiceFee();
            serviceDiscount = order.getServiceDiscount();
            subTotal = order.subtotalExclTax;
            discount = order.discount;


            serviceFeeName = "SVC";
            serviceDiscountName = "Discount";

            fee = 0;
            tax = 0;
            tips = order.tips;
            total = order.getChargeTotal();

            // When the service discount is larger than the service fee, the difference moves into
            // the order discount and is added back to the total. Example: fee 2 and discount 5
            // give 3, so a discount of 10 becomes 7 and a total of 50 becomes 53.
            if (serviceFee < serviceDiscount) {
                double service = Money.roundToCents(serviceDiscount - serviceFee);
                discount = Money.roundToCents(discount - service);
                total = Money.roundToCents(total + service);
            }
        }
    }

    /**
     * Each payment row shows "paid via" or "refunded via" with the method or description, plus
     * small-print details, and the amount. getItem and getItemId return fixed placeholder values.
     */
    private class PaymentsAdapter extends BaseAdapter {
        private List<DBPayment> mItems;

        public PaymentsAdapter(List<DBPayment> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view already carries its ViewHolder in its tag, so only new rows are
            // inflated.
            if (view == null) {
                view = inflateViews(viewGroup);
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            DBPayment payment = mItems.get(i);

            // The displayed amount includes any overpayment; for example, 20.00 paid plus 5.00
            // over shows 25.00.
            double paymentAmount = Money.roundToCents(payment.paymentAmount + payment.overPaymentAmount);

            String paymentRecipient = LocalizationManager.getString(payment.paymentStatusId.intValue() == DBPayment.PaymentStatus.REFUNDED.id ?
                    R.string.receipt_amount_refunded_via : R.string.receipt_amount_paid_via);
            // HTML rendering collapses plain newlines, so they are turned into br tags to keep the
            // detail lines apart.
            String paymentDetails = payment.getPaymentDetails().replace("\n", "<br/>");
            String paymentDescription = payment.paymentDescription;
            // A non-empty payment description takes priority over the method name.
            String paymentMethod = String.format("%s %s", paymentRecipient, TextUtils.isEmpty(
                    paymentDescription) ? payment.getMethodName() : paymentDescription);
            String textString = paymentMethod;

            if (!TextUtils.isEmpty(paymentDetails)) {
                String format = "%s<br/><small>%s</small>";
                textString = String.format(format, paymentMethod, paymentDetails);
            }

            Spanned spannedHtml = Html.fromHtml(textString);

            viewHolder.titleTextView.setText(spannedHtml);
            viewHolder.valueTextView.setText(Money.formatCurrency(paymentAmount));

            // An outside payment from this provider keeps its value shown even when the amount is
            // zero.
            boolean isOutsidePayment = Objects.equals(payment.creditCardProviderId, Integer.valueOf(30)) &&
                    Objects.equals(payment.paymentMethodId, Integer.valueOf(PaymentMethod.Type.OutsidePayment.getId()));

            // INVISIBLE rather than GONE keeps the value's space in the row, so titles stay
            // aligned.
            viewHolder.valueTextView.setVisibility((paymentAmount != 0 || isOutsidePayment) ? VISIBLE : INVISIBLE);
            return view;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(mPaymentInfoItemResId, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleTextView = view.findViewById(R.id.titleTextView);
            holder.valueTextView = view.findViewById(R.id.textViewItemValue);

            view.setTag(holder);

            return view;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView valueTextView;
        }
    }

    /**
     * Protected so that subclasses can reuse it; rows use the same item layout as the payment
     * rows.
     */
    protected class TaxesAdapter extends BaseAdapter {
        private List<DBOrderTax> mItems;

        public TaxesAdapter(List<DBOrderTax> items) {
            mItems = items;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = inflateViews(viewGroup);
            }

            ViewHolder viewHolder = (ViewHolder) view.getTag();
            DBOrderTax tax = mItems.get(i);

            String title = tax.name;

            // Rows with a non-null id show their rate: percentage taxes as "name @ rate%" with the
            // rate rounded to 3 places, and fixed taxes as "name @ currency". Other rows show only
            // the name.
            if (tax.getId() != null) {
                title = tax.isTaxPercentage ?
                        String.format("%s @ %s%%", tax.name, Money.round(tax.rate, 3)) :
                        String.format("%s @ %s", tax.name, Money.formatCurrency(tax.rate));
            }

            viewHolder.titleTextView.setText(title);

            viewHolder.valueTextView.setText(Money.formatCurrency(tax.amount));
            return view;
        }

        private View inflateViews(ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(mPaymentInfoItemResId, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.titleTextView = view.findViewById(R.id.titleTextView);
            holder.valueTextView = view.findViewById(R.id.textViewItemValue);

            view.setTag(holder);

            return view;
        }

        private class ViewHolder {
            public TextView titleTextView;
            public TextView valueTextView;
        }
    }
}
