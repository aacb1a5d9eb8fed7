/*
 * Email receipt record for an order, holding the sender and recipient addresses and when it was
 * created.
 */
package com.velmeren.DB.Models;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.velmeren.DB.Models.Derivatives.OrderChildObject;
import java.sql.Date;

@Table(name = "DBOrderEmailReceipt", id = "_id")
public class DBOrderEmailReceipt extends OrderChildObject {
    @Column public String fromEmail;
    @Column public String toEmail;
    @Column public Date createdOn;
}
