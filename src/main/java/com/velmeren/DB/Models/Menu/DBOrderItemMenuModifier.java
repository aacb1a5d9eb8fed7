/*
 * Records a modifier chosen for an order item, tied to both the order and the item through its
 * parent class. It keeps the names and codes of the modifier, its set and its option. It also
 * stores a price type, price amount, price, quantity and pizza side.
 */
package com.velmeren.DB.Models.Menu;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderAndOrderItemChildObject;

@Table(name = "DBOrderItemMenuModifier", id = "_id")
public class DBOrderItemMenuModifier extends OrderAndOrderItemChildObject {
    @Column public Integer modifierId;
    @Column public Integer modifierSetId;
    @Column public String modifierName;
    @Column public String modifierCode;
    @Column public String modifierSetName;
    @Column public String modifierSetCode;
    @Column public Integer modifierOptionId;
    @Column public String modifierOptionName;
    @Column public String modifierOptionValue;
    @Column public Integer priceType;
    @Column public Double priceAmount;
    @Column public Double price;
    @Column public Double quantity;
    @Column public Integer pizzaSide;
}
