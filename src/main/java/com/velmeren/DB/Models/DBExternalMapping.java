/*
 * Stores links between a local entity, identified by server id or mobile id, and its identifier in
 * an external system, tagged with entity and connection type codes. The default constructor stamps
 * each new mapping with the current company from UserSession, and the four-argument constructor
 * chains to it. The lookups join on or filter by these links to find a customer by external id or
 * to list the mappings of a given entity. getConnectionType translates a delivery provider into a
 * connection code.
 */
package com.velmeren.DB.Models;

import android.provider.BaseColumns;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.Helpers.Shipping;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;

import java.util.List;

@Table(name = "DBExternalMapping", id = BaseColumns._ID)
public class DBExternalMapping extends SyncableEntity {
    /**
     * Connection codes stored in connectionType; getConnectionType returns three of them for
     * delivery providers.
     */
    public static final int CONNECTION_TYPE_NOP_COMMERCE    = 1;
    public static final int CONNECTION_TYPE_EZTEE_PRO       = 2;
    public static final int CONNECTION_TYPE_LINETEN         = 3;
    public static final int CONNECTION_TYPE_POSTMATES       = 4;
    public static final int CONNECTION_TYPE_DELIVERECT      = 5;

    /**
     * Entity codes stored in entityType; the lookups in this class use only ENTITY_TYPE_CUSTOMERS
     * and 0.
     */
    public static final int ENTITY_TYPE_UNKNOWN              = 0;
    public static final int ENTITY_TYPE_STORE                = 1;
    public static final int ENTITY_TYPE_EMPLOYEES            = 2;
    public static final int ENTITY_TYPE_EMPLOYEESCHEDULES    = 3;
    public static final int ENTITY_TYPE_EMPLOYEESERVICES     = 4;
    public static final int ENTITY_TYPE_CUSTOMERS            = 5;
    public static final int ENTITY_TYPE_CUSTOMERNOTES        = 6;
    public static final int ENTITY_TYPE_LOOKBOOK             = 7;
    public static final int ENTITY_TYPE_LOYALTYPROGRAM       = 8;
    public static final int ENTITY_TYPE_PRODUCTSSERVICES     = 9;
    public static final int ENTITY_TYPE_CATEGORY             = 10;
    public static final int ENTITY_TYPE_VENDOR               = 11;
    public static final int ENTITY_TYPE_PRODUCTATTRIBUTES    = 12;
    public static final int ENTITY_TYPE_RECONCILE            = 13;
    public static final int ENTITY_TYPE_ORDERS               = 14;
    public static final int ENTITY_TYPE_DISCOUNTS            = 15;
    public static final int ENTITY_TYPE_TAX                  = 16;
    public static final int ENTITY_TYPE_TAXCATEGORY          = 17;
    public static final int ENTITY_TYPE_BOOKINGS             = 18;
    public static final int ENTITY_TYPE_BOOKINGGROUP         = 19;
    public static final int ENTITY_TYPE_BOOKINGRETENTIONTYPE = 20;
    public static final int ENTITY_TYPE_BOOKINGRESOURCE      = 21;
    public static final int ENTITY_TYPE_SUPPORTTASK          = 22;
    public static final int ENTITY_TYPE_BILLING              = 23;
    public static final int ENTITY_TYPE_SUBSCRIPTION         = 24;
    public static final int ENTITY_TYPE_CREDITCARD           = 25;
    public static final int ENTITY_TYPE_TERRITORY            = 26;
    public static final int ENTITY_TYPE_COMBINATION          = 27;
    public static final int ENTITY_TYPE_GIFTCARD             = 28;
    public static final int ENTITY_TYPE_MASSCREDIT           = 29;
    public static final int ENTITY_TYPE_RESTOITEM            = 30;
    public static final int ENTITY_TYPE_MODIFIERSET          = 31;
    public static final int ENTITY_TYPE_MENU                 = 32;
    public static final int ENTITY_TYPE_INGREDIENTS          = 33;
    public static final int ENTITY_TYPE_CUSTOMERSMERGE       = 34;
    public static final int ENTITY_TYPE_REPORT               = 35;
    public static final int ENTITY_TYPE_BRAND                = 36;

    /**
     * Local mobile id of the linked entity, matched in place of entityId when the entity has no
     * valid server id; indexed for lookups.
     */
    @Column(index = true)
    public Long entityMobileId;

    @Column
    public Integer entityType;

    @Column
    public Integer connectionType;

    @Column
    public Integer companyId;

    @Column(index = true)
    public Integer entityId;

    @Column(index = true)
    public String externalId;

    public DBExternalMapping() {
        companyId = UserSession.getInstance().getCurrentCompanyId();
    }

    /**
     * Leaves entityId unset, so a mapping built here links by mobile id only.
     */
    public DBExternalMapping(Long mobileId, String externalId, int type, int connectionType) {
        this();
        this.entityMobileId = mobileId;
        this.externalId = externalId;
        this.connectionType = connectionType;
        this.entityType = type;
    }

    public static DBCustomer customerByExternalId(String externalId, int connectionType) {
        // The join accepts a match on either the server id or the mobile id, so customers without
        // a server id are still found; executeSingle returns one matching customer or null.
        return new Select()
                .from(DBCustomer.class)
                .as("c")
                .join(DBExternalMapping.class).as("e")
                .on("c.id = e.entityId or c.mobileId = e.entityMobileId")
                .where("e.externalId = ?", externalId)
                .and("e.connectionType = ?", connectionType)
                .and("e.entityType = ?", ENTITY_TYPE_CUSTOMERS)
                .executeSingle();
    }

    public static List<DBExternalMapping> getMappingsForEntity(SyncableEntity entity) {
        // Only DBCustomer gets a specific type; any other entity is looked up with entity type 0,
        // the value of ENTITY_TYPE_UNKNOWN.
        int entityType = 0;
        if (entity instanceof DBCustomer) {
            entityType = ENTITY_TYPE_CUSTOMERS;
        }

        From builder = new Select().from(DBExternalMapping.class)
                .and("entityType = ?", entityType);

        // A valid server id is matched against entityId; otherwise the local mobile id is matched
        // against entityMobileId.
        if (SyncableEntity.isValidEntityId(entity.id)) {
            builder = builder.where("entityId = ?", entity.id);
        } else {
            builder = builder.where("entityMobileId = ?", entity.mobileId);
        }

        return builder.execute();
    }

    public static Integer getConnectionType(Shipping.DeliveryProvider deliveryProvider) {
        // Providers without a code reach the default and yield null, so callers must check the
        // boxed result before unboxing it.
        switch (deliveryProvider) {
            case Lineten:
                return CONNECTION_TYPE_LINETEN;
            case Postmates:
                return CONNECTION_TYPE_POSTMATES;
            case Deliverect:
                return CONNECTION_TYPE_DELIVERECT;
            default:
                return null;
        }
    }
}
