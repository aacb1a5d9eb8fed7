/*
 * Snapshot of an order for the customer display, carried between devices as JSON. The DBOrder
 * constructor runs on the register side: it collects items, totals (with tax and CDP merged into
 * one tax line), discounts, the customer, related products not yet ordered, and currently active
 * ads. toJson writes everything, and the JSONObject constructor rebuilds it on the display side.
 * Every constructor first calls the no-arg one, so mGson with its tip adapters exists before any
 * parsing. Payment method, tip amount, balance due, message, tips info and discounted payment
 * methods come only through setters or JSON, not from DBOrder.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Order;

import android.text.TextUtils;
import android.util.Log;

import com.activeandroid.query.Select;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.velmeren.DB.Models.DBAdvertisements;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBRelatedProduct;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.DB.Models.DBTipSettings;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfo implements Serializable{

	/**
	 * These keys are shared by toJson and the JSON constructor, so both sides must use the same
	 * names. Nested objects and lists go in as JSON text strings inside the outer object.
	 */
	private static final String CUSTOMER_INFO_KEY = "CUSTOMER_INFO_KEY";
	private static final String ITEMS_KEY = "ITEMS_KEY";
	private static final String TOTALS_KEY = "TOTALS_KEY";
	private static final String DISCOUNTS_KEY = "DISCOUNTS_KEY";
	private static final String DISCOUNTED_PAYMENT_METHODS_KEY = "DISCOUNTED_PAYMENT_METHODS_KEY";
	private static final String TIPS_INFO_KEY = "TIPS_INFO_KEY";
	private static final String STATE_KEY = "STATE_KEY";
	private static final String TOTAL_KEY = "TOTAL_KEY";
	private static final String TIPS_AMOUNT_KEY = "TIPS_AMOUNT_KEY";
	private static final String MESSAGE_KEY = "MESSAGE_KEY";
	private static final String ORDER_ID_KEY = "ORDER_ID_KEY";
	private static final String CUSTOMER_TOTAL_KEY = "CUSTOMER_TOTAL_KEY";
	private static final String PAYMENT_METHOD_KEY = "PAYMENT_METHOD_KEY";
	private static final String BALANCE_DUE_KEY = "BALANCE_DUE_KEY";
	private static final String AUTO_PRINT_RECEIPT_KEY = "AUTO_PRINT_RECEIPT_KEY";
	private static final String SKIP_RECEIPT_KEY = "SKIP_RECEIPT_KEY";
	private static final String FINALIZED_KEY = "FINALIZED_KEY";
	private static final String ITEMS_COUNT_KEY = "ITEMS_COUNT_KEY";
	private static final String RELATED_PRODUCTS_INFO_KEY = "RELATED_PRODUCTS_INFO_KEY";
	private static final String ADS_INFO_KEY = "ADS_INFO_KEY";

	public static final String CUSTOMER_DISPLAY_ORDER_INFO_KEY = "CUSTOMER_DISPLAY_ORDER_INFO_KEY";
	public static final String CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE = "CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE";

	private CustomerDisplayServer.State mRegisterState;
	private double mTotal;
	private double mCustomerTotal;
	private String mOrderId;
	private double mTipAmount;
	private String mMessage;
	private String mPaymentMethod;
	private double mBalanceDue;
	private boolean mAutoPrintReceipt;
	private boolean mSkipReceipt;
	private boolean mIsFinalized;
	private int mItemsCount;

	private CustomerInfo mCustomerInfo;
	private List<ItemInfo> mItemsInfo;
	private List<TotalInfo> mTotalsInfo;
	private List<RelatedProductInfo> mRelatedProductsInfo;
    private List<AdInfo> mAdsInfo;
	private List<DiscountInfo> mDiscountsInfo;
	private List<PaymentMethodInfo> mDiscountedPaymentMethods;
	private TipsInfo mTipsInfo;
	/**
	 * Configured with the tip adapters; it serializes and parses every nested object, so both
	 * directions see the same format.
	 */
	private Gson mGson;

	/**
	 * The level adapter is bound to the exact ArrayList<DBTip.Level> type token, so it applies
	 * only where Gson resolves that declared type.
	 */
	public OrderInfo() {
		GsonBuilder builder = new GsonBuilder();
		builder.registerTypeAdapter(DBTipSettings.class, new TipsInfo.TipsSettingsAdapter());
		Type listType = new TypeToken<ArrayList<DBTip.Level>>() {}.getType();
		builder.registerTypeAdapter(listType, new TipsInfo.TipsLevelsAdapter());

		mGson = builder.create();
	}

	/**
	 * order and its mobileId must be non-null. Customer selection happens after totals, and items
	 * are converted with a shared preview-mode ReceiptSettings.
	 */
	public OrderInfo(DBOrder order, CustomerDisplayServer.State registerState) {
		this();

		DBCustomer customer = order.getCustomer();
		List<ItemInfo> itemsInfo = new ArrayList<>();
		List<TotalInfo> totalsInfo = new ArrayList<>();
		List<DiscountInfo> discountsInfo = new ArrayList<>();

		mOrderId = order.mobileId.toString();
		// These two lists must exist before the item loop, because addItemRelatedProducts and
		// addItemCategoryAds append to them.
		mRelatedProductsInfo = new ArrayList<>();
        mAdsInfo = new ArrayList<>();

        ReceiptSettings settings = new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_PREVIEW);

		// For each item, its related products and category ads are gathered in item order, each
		// with its own duplicate check.
		for (DBOrderItem item : order.getItems()) {
			itemsInfo.add(new ItemInfo(item, settings));
            addItemRelatedProducts(item);
            addItemCategoryAds(item);
        }

        // Uncategorized ads that are active now are appended after all item ads, without the
        // contains check used for item ads.
        mAdsInfo.addAll(
                ListHelper.select(
                    getCurrentAdvertisements(DBCategory.getUncategorizedAds()),
                    new ListHelper.ItemDelegate<DBAdvertisements, AdInfo>() {
                        @Override
                        public AdInfo getItem(DBAdvertisements ad) {
                            return new AdInfo(ad);
                        }
                    }
                )
        );

		// Every TAX and CDP amount is summed into taxTotal. The last TAX line seen then shows that
		// sum. For example, TAX 1.20 and CDP 0.30 give one tax line showing 1.50 in its original
		// position. With two TAX lines only the last shows the sum. With no TAX line, CDP amounts
		// appear in no line.
		double taxTotal = 0.0;
		TotalInfo taxInfo = null;

		for(DBOrder.OrderTotal totalItem : order.getOrderTotals()) {
			DBOrder.OrderTotal.Type type = totalItem.getType();
			// The grand total is carried separately in mTotal from order.getTotal().
			if(type == DBOrder.OrderTotal.Type.TOTAL) {
				// We handle this total itself.
				continue;
			}
			if(type == DBOrder.OrderTotal.Type.CDP) {
				// Accumulated into the tax line, not shown on its own
				taxTotal = Money.add(taxTotal, totalItem.getValue().doubleValue());
				continue;
			}
			TotalInfo item = new TotalInfo(totalItem);
			if (type == DBOrder.OrderTotal.Type.TAX) {
				taxTotal = Money.add(taxTotal, totalItem.getValue().doubleValue());
				taxInfo = item; // When we'll finish, we set this value.
				// We need to keep the reference.
			}
			totalsInfo.add(item);
		}

		// The value becomes a formatted currency string, replacing whatever TotalInfo took from
		// the last TAX total.
		if(taxInfo != null) {
			taxInfo.setValue(Money.formatCurrency(taxTotal));
		}

		DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();

		// A valid stored customer wins. Otherwise embedded info with a non-empty cell phone is
		// used. Otherwise mCustomerInfo stays null.
		if(DBCustomer.isValidCustomer(customer)) {
			mCustomerInfo = new CustomerInfo(customer, customerInfo);
		} else if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)){
			mCustomerInfo = new CustomerInfo(customerInfo);
		}

		for (DBOrderItem discount : order.getDiscountItems()){
			discountsInfo.add(new DiscountInfo(discount));
		}

		mItemsInfo = itemsInfo;
		mTotalsInfo = totalsInfo;
		mDiscountsInfo = discountsInfo;
		mRegisterState = registerState;
		mCustomerTotal = order.getCustomerTotal();
		mTotal = order.getTotal();
		// The register's local receipt settings are captured here so the display receives them in
		// the JSON.
		mAutoPrintReceipt = Settings.getBool("autoPrintReceipt", false);
		mSkipReceipt = Settings.getBool("SKIP_RECEIPT_SCREEN", false);
		mIsFinalized = order.isFinalized();
		mItemsCount = order.getItemsAbsCount();
	}

    /**
     * Keeps only ads whose isActualForThisMoment is true at the time of the call.
     */
    private List<DBAdvertisements> getCurrentAdvertisements(List<DBAdvertisements> adsList) {
        return ListHelper.filter(adsList, new ListHelper.ItemDelegate<DBAdvertisements, Boolean>() {
            @Override
            public Boolean getItem(DBAdvertisements item) {
                return item.isActualForThisMoment();
            }
        });
    }

    /**
     * With null json, only mGson and the SALE state are set; the lists stay null until their
     * getters run. A missing string key gives "" from optString, and Gson parses "" to null. So an
     * absent list or object ends up null rather than throwing.
     */
    public OrderInfo(JSONObject json) {
		this();

		mRegisterState = CustomerDisplayServer.State.SALE;

		if (json == null) {
			return;
		}

		if (json.has(CUSTOMER_INFO_KEY)) {
			mCustomerInfo = mGson.fromJson(json.optString(CUSTOMER_INFO_KEY), CustomerInfo.class);
		}

		Type listType = new TypeToken<List<ItemInfo>>() {}.getType();
		Type totalListType = new TypeToken<List<TotalInfo>>() {}.getType();
		Type discountListType = new TypeToken<List<DiscountInfo>>() {}.getType();
		Type paymentMethodType = new TypeToken<List<PaymentMethodInfo>>() {}.getType();

		mItemsInfo = mGson.fromJson(json.optString(ITEMS_KEY), listType);
		mTotalsInfo = mGson.fromJson(json.optString(TOTALS_KEY), totalListType);
		mDiscountsInfo = mGson.fromJson(json.optString(DISCOUNTS_KEY), discountListType);
		mDiscountedPaymentMethods = mGson.fromJson(json.optString(DISCOUNTED_PAYMENT_METHODS_KEY), paymentMethodType);
		// Overwrites the SALE default; a missing key yields optInt 0, which is passed to
		// stateFromId.
		mRegisterState = CustomerDisplayServer.State.stateFromId(json.optInt(STATE_KEY));
		mOrderId = json.optString(ORDER_ID_KEY);
		// org.json returns NaN for a missing double key, so an absent total, tip, customer total
		// or balance becomes NaN rather than 0.
		mTotal = json.optDouble(TOTAL_KEY);
		mTipAmount = json.optDouble(TIPS_AMOUNT_KEY);
		mCustomerTotal = json.optDouble(CUSTOMER_TOTAL_KEY);
		mMessage = json.optString(MESSAGE_KEY);
		mPaymentMethod = json.optString(PAYMENT_METHOD_KEY);
		mBalanceDue = json.optDouble(BALANCE_DUE_KEY);
		mAutoPrintReceipt = json.optBoolean(AUTO_PRINT_RECEIPT_KEY);
		mSkipReceipt = json.optBoolean(SKIP_RECEIPT_KEY);
		mIsFinalized = json.optBoolean(FINALIZED_KEY);
		mItemsCount = json.optInt(ITEMS_COUNT_KEY);
		mTipsInfo = mGson.fromJson(json.optString(TIPS_INFO_KEY), TipsInfo.class);
		// Related products and ads are replaced only when present; otherwise they keep their prior
		// value, null here, and their getters do not create an empty list.
		if (json.has(RELATED_PRODUCTS_INFO_KEY)) {
			Type relatedProductsType = new TypeToken<List<RelatedProductInfo>>() {}.getType();
			mRelatedProductsInfo = mGson.fromJson(json.optString(RELATED_PRODUCTS_INFO_KEY), relatedProductsType);
		}
        if (json.has(ADS_INFO_KEY)) {
            Type adsListType = new TypeToken<List<AdInfo>>() {}.getType();
            mAdsInfo = mGson.fromJson(json.optString(ADS_INFO_KEY), adsListType);
        }
	}

	public void setCustomerInfo(CustomerInfo customerInfo) {
		mCustomerInfo = customerInfo;
	}

	/**
	 * An ad is skipped when it is not active now, when the item has no order, or when the order
	 * already has an item with the ad's SKU. A repeat ad is also skipped if an equal AdInfo is
	 * already listed. Two items sharing one active ad for an unordered SKU add it once.
	 */
	private void addItemCategoryAds(DBOrderItem item) {
        List<DBAdvertisements> itemAds = item.getAds();
        if (itemAds == null) {
            return;
        }

        for (DBAdvertisements ad : itemAds) {
            if (!ad.isActualForThisMoment()) {
                // Skip ads that are not active right now
                continue;
            }
            if (item.getOrder() == null || orderContainsProductSku(item.getOrder(), ad.sku)) {
                continue;
            }
            AdInfo adConverted = new AdInfo(ad);
            if (mAdsInfo.contains(adConverted)) {
                continue;
            }
            mAdsInfo.add(adConverted);
        }
	}

	/**
	 * Reads non-deleted related rows whose productId1 is this item's product. Rows are skipped if
	 * the item has no order, if productId2 is already ordered, or if the target product cannot be
	 * found. A missing image or price on the row is filled from the target product in memory
	 * before conversion, and duplicates are dropped.
	 */
	private void addItemRelatedProducts(DBOrderItem item) {
		DBProductService product = item.getProductService();
		if (product == null) {
			return;
		}
		// Runs one database query per order item that has a product.
		List<DBRelatedProduct> relatedProducts = new Select().from(DBRelatedProduct.class)
				.where("isDeleted = 0")
				.and("productId1 = ?", product.id).execute();
		for (DBRelatedProduct relatedProduct : relatedProducts) {
			if  (item.getOrder() == null || orderContainsProduct(item.getOrder(), relatedProduct.productId2)) {
				continue;
			}
			DBProductService relatedProductService = SyncableEntity.findById(DBProductService.class, relatedProduct.productId2);
			if (relatedProductService == null) {
				continue;
			}

			if (TextUtils.isEmpty(relatedProduct.imageUrl)) {
				// The e-commerce image is preferred, with a fallback to the plain image, and the
				// chosen URL is converted to its large form.
				String baseImageUrl = !TextUtils.isEmpty(relatedProductService.ecommerceImageUrl)
						? relatedProductService.ecommerceImageUrl : relatedProductService.imageUrl;
				relatedProduct.imageUrl = LocalizationManager.convertToLargeImageUrl(baseImageUrl);
			}

			if (relatedProduct.price == null) {
				relatedProduct.price = relatedProductService.price;
			}

			RelatedProductInfo relatedProductInfo = new RelatedProductInfo(relatedProduct);
			relatedProductInfo.setProductTitle(relatedProductService.name);
			if (!mRelatedProductsInfo.contains(relatedProductInfo)) {
				mRelatedProductsInfo.add(relatedProductInfo);
			}
		}
	}

    /**
     * Linear scan of the order's items; items with a null productId never match.
     */
    private boolean orderContainsProduct(DBOrder order, int productId) {
        for (DBOrderItem item : order.getItems()) {
            if (null != item.productId && item.productId.equals(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An ad with a null SKU never matches, so it counts as not in the order.
     */
    private boolean orderContainsProductSku(DBOrder order, String sku) {
        for (DBOrderItem item : order.getItems()) {
            if (null != item.sku && item.sku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    public String getPaymentMethod() {
		return mPaymentMethod;
	}

	public void setPaymentMethod(String paymentMethod) {
		mPaymentMethod = paymentMethod;
	}

	public double getBalanceDue() {
		return mBalanceDue;
	}

	public void setBalanceDue(double balanceDue) {
		mBalanceDue = balanceDue;
	}

	public List<RelatedProductInfo> getRelatedProductsInfo() {
		return mRelatedProductsInfo;
	}

    public List<AdInfo> getAdsInfo() {
        return mAdsInfo;
    }

	public String getOrderId() {
		return mOrderId;
	}

	public CustomerDisplayServer.State getRegisterState() {
		return mRegisterState;
	}

	public void setRegisterState(CustomerDisplayServer.State registerState) {
		mRegisterState = registerState;
	}

	public TipsInfo getTipsInfo() {
		return mTipsInfo;
	}

	public void setTipsInfo(TipsInfo tipsInfo) {
		mTipsInfo = tipsInfo;
	}

	public double getTipAmount() {
		return mTipAmount;
	}

	public void setTipAmount(double tipAmount) {
		mTipAmount = tipAmount;
	}

	public double getCustomerTotal() {
		return mCustomerTotal;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public CustomerInfo getCustomerInfo() {
		return mCustomerInfo;
	}

	/**
	 * Items, totals and discounts are created empty on first access, so callers and toJson never
	 * get null for these three lists.
	 */
	public List<ItemInfo> getItemsInfo() {
		if (mItemsInfo == null) {
			mItemsInfo = new ArrayList<>();
		}
		return mItemsInfo;
	}

	public List<TotalInfo> getTotalsInfo() {
		if (mTotalsInfo == null) {
			mTotalsInfo = new ArrayList<>();
		}
		return mTotalsInfo;
	}

	public List<DiscountInfo> getDiscountsInfo() {
		if (mDiscountsInfo == null) {
			mDiscountsInfo = new ArrayList<>();
		}
		return mDiscountsInfo;
	}

	public void setDiscountedPaymentMethods(List<PaymentMethodInfo> paymentMethods) {
		// An empty list is stored as null, so "no discounted methods" has a single representation.
		mDiscountedPaymentMethods = paymentMethods == null || paymentMethods.isEmpty() ? null : paymentMethods;
	}

	public List<PaymentMethodInfo> getDiscountedPaymentMethods() {
		return mDiscountedPaymentMethods;
	}

	public double getTotal() {
		return mTotal;
	}

	public void setTotal(double total) {
		mTotal = total;
	}

	public boolean isAutoPrintReceiptEnabled() {
		return mAutoPrintReceipt;
	}

	public boolean isSkipReceiptEnabled() {
		return mSkipReceipt;
	}

	public boolean isIsFinalized() {
		return mIsFinalized;
	}

	public int getItemsCount() {
		return mItemsCount;
	}

	/**
	 * On a JSONException the warning is logged and the object built so far is returned, so keys
	 * after the failing put are absent. For example, put rejects a NaN total read back from JSON
	 * without TOTAL_KEY. getRegisterState() must be non-null, or the STATE_KEY line throws.
	 */
	public JSONObject toJson() {

		JSONObject json = new JSONObject();

		String customerInfoJson = mGson.toJson(getCustomerInfo());
		String tipsInfoJson = mGson.toJson(getTipsInfo());
		JsonElement itemsInfoJson = mGson.toJsonTree(getItemsInfo());
		JsonElement totalsInfoJson = mGson.toJsonTree(getTotalsInfo());
		JsonElement discountsInfoJson = mGson.toJsonTree(getDiscountsInfo());
		JsonElement relatedProductsJson = mGson.toJsonTree(getRelatedProductsInfo());
		JsonElement adsJson = mGson.toJsonTree(getAdsInfo());
		JsonElement discountedPaymentMethodsJson = mGson.toJsonTree(getDiscountedPaymentMethods());

		try {
			json.putOpt(ORDER_ID_KEY, mOrderId);
			json.putOpt(CUSTOMER_INFO_KEY, customerInfoJson);
			json.putOpt(ITEMS_KEY, itemsInfoJson.toString());
			json.putOpt(TOTALS_KEY, totalsInfoJson.toString());
			json.put(DISCOUNTS_KEY, discountsInfoJson.toString());
			json.putOpt(TIPS_INFO_KEY, tipsInfoJson);
			json.put(STATE_KEY, getRegisterState().getId());
			json.put(TOTAL_KEY, mTotal);
			json.put(TIPS_AMOUNT_KEY, mTipAmount);
			json.put(CUSTOMER_TOTAL_KEY, mCustomerTotal);
			json.putOpt(MESSAGE_KEY, mMessage);
			json.putOpt(PAYMENT_METHOD_KEY, mPaymentMethod);
			json.putOpt(BALANCE_DUE_KEY, mBalanceDue);
			json.put(AUTO_PRINT_RECEIPT_KEY, mAutoPrintReceipt);
			json.put(SKIP_RECEIPT_KEY, mSkipReceipt);
			json.put(FINALIZED_KEY, mIsFinalized);
			json.put(ITEMS_COUNT_KEY, mItemsCount);
			// Unlike the other lists, this one is stored as a JsonElement rather than its string
			// form.
			json.put(DISCOUNTED_PAYMENT_METHODS_KEY, discountedPaymentMethodsJson);
			json.put(RELATED_PRODUCTS_INFO_KEY, relatedProductsJson.toString());
            json.put(ADS_INFO_KEY, adsJson.toString());
		} catch (JSONException e) {
			Log.w(getClass().getSimpleName(), "Failed to create json representation");
		}
		return json;
	}
}
