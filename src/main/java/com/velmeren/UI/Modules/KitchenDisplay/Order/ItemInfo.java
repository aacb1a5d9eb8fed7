/*
 * Holds one kitchen-display order line as a serializable snapshot, built from a live order item, a
 * stored kitchen order item or another ItemInfo. Every source fills the same fields, so items from
 * any source can be matched through the equals overloads, either by item id or, for groupable
 * lines, by SKU and description. Quantity and creation time fall back to defaults when unset. The
 * setters let callers adjust deletion, quantity, SKU and time after construction.
 */
package com.velmeren.UI.Modules.KitchenDisplay.Order;

import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.isskit.Helpers.DateUtil;

import java.io.Serializable;

public class ItemInfo implements Serializable
{
    private String mProductName;
    private Double mQuantity;
    private String mDescription;
    private String mItemId;
    private String mSku;
    private Long mCreatedOn;
    private boolean mIsDeleted;
    private boolean mCanBeGrouped;
    private Integer mProductColor;
    private Integer mCategoryColor;

    /**
     * Product and category colors stay null here, since only the copy and kitchen-item
     * constructors assign them. The description is rendered with the kitchen print settings.
     */
    public ItemInfo(DBOrderItem item)
    {
        DBProductService productService = item.getProductService();
        mProductName = item.getKitchenName();
        mQuantity = item.quantity;
        mDescription = item.getOrderItemDescriptionForReceiptSettings(ReceiptSettings.kitchenPrintSettings());
        mItemId = item.mobileId.toString();
        mIsDeleted = item.isDeleted;
        mCreatedOn = item.createdOn.getTime();
        mSku = item.sku;
        // A line is groupable only when it has a product that is neither miscellaneous nor
        // measurable and is not a kit item. A null product service makes it ungroupable.
        mCanBeGrouped = (productService != null && !productService.isMiscellaneous() && !productService.isMeasurable() && productService.kitProductItem == null);
    }

    /**
     * Copies through the getters, so a null quantity becomes 0.0 and a null creation time becomes
     * the current time in the copy, which also fills it on the source.
     */
    public ItemInfo(ItemInfo info)
    {
        mProductName = info.getProductName();
        mQuantity = info.getQuantity();
        mDescription = info.getDescription();
        mItemId = info.getItemId();
        mIsDeleted = info.isDeleted();
        mCreatedOn = info.getCreatedOn();
        mSku = info.getSKU();
        mCanBeGrouped = info.canBeGrouped();
        mProductColor = info.getProductColor();
        mCategoryColor = info.getCategoryColor();
    }

    public ItemInfo(DBKitchenOrderItem item)
    {
        mProductName = item.itemName;
        mQuantity = item.getQuantity();
        mDescription = item.itemDescription;
        mItemId = item.orderItemMobileId.toString();
        mIsDeleted = item.isDeleted;
        mCreatedOn = item.getCreatedOn();
        mSku = item.itemSku;
        mCanBeGrouped = item.canBeGrouped;
        mProductColor = item.productColor;
        mCategoryColor = item.categoryColor;
    }

    public boolean isDeleted()
    {
        return mIsDeleted;
    }

    public void setIsDeleted(boolean isDeleted)
    {
        this.mIsDeleted = isDeleted;
    }

    public String getProductName()
    {
        return mProductName;
    }

    public Double getQuantity()
    {
        return mQuantity == null ? 0.0 : mQuantity;
    }

    public void setQuantity(double quantity)
    {
        this.mQuantity = quantity;
    }

    public void setSku(String sku)
    {
        this.mSku = sku;
    }

    public String getSKU()
    {
        return mSku;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public String getItemId()
    {
        return mItemId;
    }

    /**
     * Fills a missing creation time with the current time on first read and keeps it, so later
     * reads return the same value.
     */
    public Long getCreatedOn()
    {
        if (mCreatedOn == null) {
            mCreatedOn = DateUtil.sqlNow().getTime();
        }
        return mCreatedOn;
    }

    public void setCreatedOn(Long createdOn) {
        this.mCreatedOn = createdOn;
    }

    public boolean canBeGrouped()
    {
        return mCanBeGrouped;
    }

    public Integer getProductColor()
    {
        return mProductColor;
    }

    public Integer getCategoryColor()
    {
        return mCategoryColor;
    }

    /**
     * Dispatches on the other object's type. For anything other than ItemInfo or
     * DBKitchenOrderItem it falls back to Object identity equality and ignores the flag.
     */
    public boolean equals(Object obj, boolean compareByProductDetails)
    {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ItemInfo) {
            ItemInfo other = (ItemInfo) obj;
            return this.equals(compareByProductDetails, other.getItemId(), other.getSKU(), other.getDescription(), other.canBeGrouped());
        } else if (obj instanceof DBKitchenOrderItem) {
            DBKitchenOrderItem dbOrderItem = (DBKitchenOrderItem) obj;
            return equals(compareByProductDetails, dbOrderItem.orderItemMobileId.toString(), dbOrderItem.itemSku, dbOrderItem.itemDescription, dbOrderItem.canBeGrouped);
        }
        return super.equals(obj);
    }

    // Matches by item id, or, when comparing by product details, by SKU and description of groupable items.
    public boolean equals(boolean compareByProductDetails, String itemId, String sku, String description, boolean canBeGrouped)
    {
        // By details, both sides must be groupable and this SKU non-null, and this item's
        // description must be non-null. For example, two groupable lines with SKU "A1" and equal
        // descriptions match even with different ids, while by id the SKU is ignored.
        return (!compareByProductDetails && this.getItemId().equals(itemId))
                || (compareByProductDetails
                    && this.getSKU() != null
                    && this.getSKU().equals(sku)
                    && this.getDescription().equals(description)
                    && this.canBeGrouped() && canBeGrouped);
    }
}
