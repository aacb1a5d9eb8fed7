package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import java.sql.Date;

@Table(name = "DBOrderSmsReceipt", id = "_id")
public class DBOrderSmsReceipt extends OrderChildObject {
    @Column public String phoneNumber;
    @Column public Date createdOn;

    /** The phone number as digits (with a leading +), or null when it is no phone number. */
    public static String checkPhone(String phone) {
        if (phone == null) {
            return null;
        }
        String digits = phone.replaceAll("[^0-9]", "");
        if (digits.length() < 10 || digits.length() > 15) {
            return null;
        }
        return phone.trim().startsWith("+") ? "+" + digits : digits;
    }
}
