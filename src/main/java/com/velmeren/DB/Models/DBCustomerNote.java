/*
 * Notes attached to customers, where the note type decides whether a note is an alert; one
 * customer's alerts are collected into a single text.
 */
package com.velmeren.DB.Models;

import android.text.TextUtils;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.velmeren.isskit.DB.SyncableEntity;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

@Table(name = "DBCustomerNote", id = "_id")
public class DBCustomerNote extends SyncableEntity {
    @Column public Integer companyId;
    @Column public Integer customerId;
    @Column public Long customerMobileId;
    @Column public Integer noteTypeId;
    @Column public Integer employeeId;
    @Column public String note;
    @Column public boolean isAlert;
    @Column public String by;
    @Column public Date createdDate;

    public static String getFormattedCustomerAlerts(DBCustomer customer) {
        if (customer == null) {
            return null;
        }
        List<DBCustomerNote> alerts = new Select().from(DBCustomerNote.class)
                .where("(customerMobileId = ? OR customerId = ?) AND isAlert = 1 AND isDeleted = 0", customer.mobileId, customer.id)
                .orderBy("createdDate DESC")
                .execute();
        List<String> notes = new ArrayList<>();
        for (DBCustomerNote alert : alerts) {
            // Blank notes are dropped and the rest are joined one per line, so "Allergic" and
            // "VIP" give two lines. With no text left, or a null customer, the result is null.
            if (!TextUtils.isEmpty(alert.note)) {
                notes.add(alert.note);
            }
        }
        return notes.isEmpty() ? null : TextUtils.join("\n", notes);
    }

    public DBCustomer getCustomer() {
        return findByIdOrMobileId(DBCustomer.class, customerId, customerMobileId);
    }

    public void setCustomer(DBCustomer customer) {
        customerId = customer == null ? null : customer.id;
        // Both ids are kept so getCustomer finds the customer by either.
        customerMobileId = customer == null ? null : customer.mobileId;
    }

    public DBCustomerNoteType getType() {
        return findById(DBCustomerNoteType.class, noteTypeId);
    }

    public void setType(DBCustomerNoteType type) {
        noteTypeId = type == null ? null : type.id;
        // A note takes its alert flag from its type, and a null type clears both the type id and
        // the flag; setIsAlert can override the flag afterwards.
        isAlert = type != null && type.isAlert;
    }

    public DBEmployee getEmployee() {
        return findById(DBEmployee.class, employeeId);
    }

    public void setIsAlert(boolean isAlert) {
        this.isAlert = isAlert;
    }
}
