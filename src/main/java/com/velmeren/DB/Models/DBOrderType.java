/*
 * Order types offered on the register, each tied to a shipping option, with deleted rows skipped
 * by every query. The default order type combines an id saved locally in Settings with the
 * company's isDefault flag. -1 means there is deliberately no default. 0, or an id whose record is
 * missing or deleted, falls back to getDefaultOrderTypeForCompany.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.List;

@Table(name = "DBOrderType", id = "_id")
public class DBOrderType extends SyncableEntity {
    @Column(name = "companyId") public Integer companyId;
    @Column public Integer shippingOptionId;
    @Column public String orderTypeCode;
    @Column public String orderTypeName;
    @Column public boolean isDefault;
    @Column public boolean availableOnRegister;
    @Column public boolean availableOnline;
    @Column public boolean requireCustomer;
    @Column @Deprecated public boolean requireDateTime;
    @Column @Deprecated public boolean requireAddress;
    @Column public boolean showAddressOnReceipt;
    @Column public boolean isAvailableForSelfOrdering;

    public Shipping.Type getShippingOption() {
        return Shipping.Type.withId(this.shippingOptionId);
    }

    /**
     * Has requirements when its shipping option is preparable.
     */
    public boolean hasRequirements() {
        return getShippingOption().isPreparable();
    }

    public static List<DBOrderType> getAllOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .orderBy("orderTypeName")
                .execute();
    }

    public static List<DBOrderType> getAvailableOrderTypes() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("orderTypeName")
                .execute();
    }

    /**
     * Picks the non-deleted, register-available type with the lowest id, or null when there is
     * none.
     */
    public static DBOrderType getFirstAvailable() {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted == 0")
                .and("availableOnRegister == 1")
                .orderBy("id")
                .executeSingle();
    }

    public static DBOrderType withShippingType(Shipping.Type shippingType) {
        return new Select()
                .from(DBOrderType.class)
                .where("isDeleted = 0")
                .and("shippingOptionId = ?", shippingType.id)
                .executeSingle();
    }

    private static final String DEFAULT_ORDER_TYPE = "DEFAULT_ORDER_TYPE";

    /**
     * For example, a saved 5 loads record 5; if that record is deleted, the company default is
     * used instead. A saved -1 returns null without falling back, and an unset value (0) goes
     * straight to the company default.
     */
    public static DBOrderType getDefaultOrderType() {
        int orderTypeId = com.velmeren.Helpers.Settings.getInt(DEFAULT_ORDER_TYPE, 0);

        if(orderTypeId == NONE_DEFAULT_ORDER_TYPE_ID) {
            return null;
        }

        DBOrderType orderType = null;

        if(orderTypeId > 0) {
            orderType = SyncableEntity.findById(DBOrderType.class, orderTypeId);
        }

        if(orderType == null || orderType.isDeleted) {
            orderType = getDefaultOrderTypeForCompany();
        }

        return orderType;
    }

    /**
     * Returns DBOrderType record which is marked as default for the current company.
     */
    public static DBOrderType getDefaultOrderTypeForCompany() {
        // Only non-deleted, register-available types are considered, in name order, so the first
        // one flagged isDefault wins; returns null when none is flagged.
        List<DBOrderType> orderTypes = getAvailableOrderTypes();
        return ListHelper.firstOrDefault(orderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
            @Override
            public Boolean getItem(DBOrderType item) {
                return item.isDefault;
            }
        });
    }

    private static final int NONE_DEFAULT_ORDER_TYPE_ID = -1;

    public static void setDefaultOrderType(DBOrderType orderType) {
        // A null order type stores -1, so getDefaultOrderType returns null instead of falling back
        // to the company default.
        Settings.putInt(DEFAULT_ORDER_TYPE, orderType != null ? orderType.id : NONE_DEFAULT_ORDER_TYPE_ID);
    }

    @Override
    public String toString() {
        return this.orderTypeName;
    }

}
