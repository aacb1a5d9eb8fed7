/*
 * Holds per-company receipt settings, where hiddenFields is a comma-separated list of
 * ReceiptFieldType names to leave off the receipt.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.isskit.DB.SyncableEntity;

@Table(name = "DBReceiptDesignerSettings", id = "_id")
public class DBReceiptDesignerSettings extends SyncableEntity {
    @Column public Integer companyId;
    @Column public String hiddenFields;

    public enum ReceiptFieldType {
        OrderBarcode, OrderNotes, FooterText
    }

    /**
     * Spaces are stripped and the list is wrapped in commas so only whole names match:
     * "OrderNotes, FooterText" becomes ",OrderNotes,FooterText,", which hides FooterText but not
     * OrderBarcode. Matching is case-sensitive, and null hides nothing.
     */
    public boolean isReceiptFieldVisible(ReceiptFieldType fieldType) {
        return hiddenFields == null || !("," + hiddenFields.replace(" ", "") + ",").contains("," + fieldType.name() + ",");
    }
}
