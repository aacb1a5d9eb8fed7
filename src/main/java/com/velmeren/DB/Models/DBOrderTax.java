/*
 * Persisted tax line attached to an order, holding the rate, whether that rate is a percentage,
 * the computed amount and a stored type code that getType decodes.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;

@Table(name = "DBOrderTax", id = "_id")
public class DBOrderTax extends OrderChildObject {
    @Column public Integer taxId;
    @Column public String name;
    @Column public double rate;
    @Column public boolean isTaxPercentage;
    /**
     * Raw code for Type; read it through getType so that bad codes get the fallback.
     */
    @Column public Integer taxType;
    @Column public double amount;

    public enum Type {
        Sales, Service, Additional;

        public int getValue() {
            return ordinal();
        }

        /**
         * Decodes by ordinal, so 2 gives Additional, while a null, negative or too-large code such
         * as 7 gives Sales.
         */
        public static Type fromId(Integer id) {
            return id == null || id < 0 || id >= values().length ? Sales : values()[id];
        }
    }

    public Type getType() {
        return Type.fromId(taxType);
    }
}
