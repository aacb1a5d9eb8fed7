/*
 * An order-level or item-level discount applied to an order. It keeps a snapshot of the source
 * discount's name, code, rate and amount type, plus the computed money amount. The constructor and
 * the getForItem and getForOrder factories copy a DBDiscount through setDiscount and link the
 * order and item. getDiscount later resolves the DBDiscount again by server id or mobile id, or
 * rebuilds one from the snapshot.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBOrderDiscount", id = "_id")
public class DBOrderDiscount extends OrderAndOrderItemChildObject {

    @Column public Boolean usePercentage;
    @Column public Integer discountId;
    @Column public Long discountMobileId;
    @Column public Integer paymentId;
    @Column public Long paymentMobileId;
    @Column public Integer managerEmployeeId;
    @Column public Integer amountType;
    @Column public double amount;
    @Column public double rate;
    @Column public String name;
    @Column public String code;
    @Column public Integer assignmentType;
    @Column public Integer applyOrder;
    @Column public Integer orderGroup;
    @Column public double reservedAmount;
    private DBDiscount mDiscount;
    private boolean isOrderPackageItemProcessed = false;

    public boolean isOrderPackageItemProcessed() {
        return isOrderPackageItemProcessed;
    }

    public void setOrderPackageItemProcessed(boolean orderPackageItemProcessed) {
        isOrderPackageItemProcessed = orderPackageItemProcessed;
    }

    public enum AssignmentType {
        AssignedToOrder(1),
        AssignedToItem(2),
        AssignedAutomatically(3);

        private int mId;
        public int getId() {
            return mId;
        }

        AssignmentType(int id) {
            mId = id;
        }

        /**
         * Null or unknown ids fall back to AssignedToOrder.
         */
        public static AssignmentType fromId(Integer id) {
            for(AssignmentType at : values()) {
                if (id!= null && id.equals(at.getId())) {
                    return at;
                }
            }
            return AssignedToOrder;
        }
    }

    public AssignmentType getAssignmentType() {
        return AssignmentType.fromId(assignmentType);
    }

    public void setAssignmentType(AssignmentType type) {
        assignmentType = type.getId();
    }

    public DBOrderDiscount() {
        super();
    }

    public DBOrderDiscount(DBDiscount discount, DBOrderItem orderItem, DBOrder parentOrder) {
        this();
        setDiscount(discount);
        setOrderItem(orderItem);
        setOrder(parentOrder);
    }

    /**
     * The result is cached after the first lookup. With a server id, the discount is loaded by
     * that id. Without one, it tries the mobile id, and if that finds nothing it builds an unsaved
     * DBDiscount from rate, amountType, name and code. The two mobile ids are then aligned so
     * later lookups resolve to the same local discount.
     */
    public DBDiscount getDiscount() {
        if(mDiscount != null) { return mDiscount; }

        if(discountId == null) {
            if(discountMobileId != null) {
                mDiscount = findByMobileId(DBDiscount.class, discountMobileId);
            }

            if(mDiscount == null) {
                mDiscount = new DBDiscount(rate, DBDiscount.AmountType.fromValue(amountType), name, code);
            }

            if(discountMobileId == null) {
                discountMobileId = mDiscount.mobileId;
            } else {
                mDiscount.mobileId = discountMobileId;
            }
        } else {
            mDiscount = SyncableEntity.findById(DBDiscount.class, discountId);
        }

        return mDiscount;
    }

    /**
     * The discount must be non-null. Its amount goes into rate, while this.amount is left for the
     * computed money value set by the factories.
     */
    public void setDiscount(DBDiscount discount) {
        this.discountId = discount.id;
        this.discountMobileId = discount.mobileId;
        this.name = discount.getFormattedName();
        this.code = discount.couponCode;
        this.usePercentage = discount.getAmountType() == DBDiscount.AmountType.Percentage;
        this.amountType = discount.amountType;
        this.rate = discount.amount;
        this.paymentMobileId = discount.paymentMobileId;
        this.managerEmployeeId = discount.getManagerEmployeeId();
        this.mDiscount = discount;
    }

    /**
     * The amount is computed by the discount from the given item and price.
     */
    public static DBOrderDiscount getForItem(DBDiscount discount, DBOrderItem orderItem, DBOrder parentOrder, double price, int applyOrder) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, parentOrder);
        orderDiscount.amount = discount.calculateAmount(orderItem, price);
        orderDiscount.setAssignmentType(AssignmentType.AssignedToItem);
        orderDiscount.applyOrder = applyOrder;
        return orderDiscount;
    }

    /**
     * The caller supplies the already computed share of the order-level discount, and orderGroup
     * records which group it belongs to.
     */
    public static DBOrderDiscount getForOrder(DBDiscount discount, double amount, DBOrderItem orderItem, DBOrder parentOrder, int applyOrder, int orderGroup) {
        DBOrderDiscount orderDiscount = new DBOrderDiscount(discount, orderItem, parentOrder);
        orderDiscount.amount = amount;
        orderDiscount.setAssignmentType(AssignmentType.AssignedToOrder);
        orderDiscount.applyOrder = applyOrder;
        orderDiscount.orderGroup = orderGroup;
        return orderDiscount;
    }

    @Override
    public String toString() {
        return String.format("%s:%s:type:%s:rate:%s:amount:%s",
                super.toString(), name, amountType, rate, amount) +
                        (orderMobileId != null ? ":order:" + orderMobileId : "") +
                        (orderItemMobileId != null ? ":item:" + orderItemMobileId : "");
    }
}
