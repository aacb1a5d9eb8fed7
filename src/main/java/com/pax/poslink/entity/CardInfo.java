/*
 * Holds card BIN details as plain strings, each starting empty and tagged with its key name
 * through FieldName.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class CardInfo {
    @FieldName(value = "CARDBIN")
    public String CardBin ="";
    @FieldName(value = "NEWCARDBIN")
    public String NewCardBin="";
    @FieldName(value = "PROGRAMTYPE")
    public String ProgramType="";
}
