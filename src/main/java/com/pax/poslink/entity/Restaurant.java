/*
 * Holds restaurant table, guest and ticket numbers as strings tagged through FieldName, each empty
 * until set.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class Restaurant {
    @FieldName(value = "TABLE")
    public String TableNumber ="";
    @FieldName(value = "GUEST")
    public String GuestNumber = "";
    @FieldName(value = "TICKET")
    public String TicketNumber = "";
}
