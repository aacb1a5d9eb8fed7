/*
 * Carries EMV tag values for a transaction as public strings, one per tag, each tagged with an
 * upper-case key name through FieldName. Every field starts empty, so a tag that was never set
 * reads as an empty string, never null.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class EmvTag {
    @FieldName(value = "TC")
    public String Tc = "";
    @FieldName(value = "TVR")
    public String Tvr = "";
    @FieldName(value = "AID")
    public String Aid ="";
    @FieldName(value = "TSI")
    public String Tsi = "";
    @FieldName(value = "ATC")
    public String Atc = "";
    @FieldName(value = "APPLAB")
    public String AppLabel = "";
    @FieldName(value = "APPPN")
    public String AppPreferName ="";
    @FieldName(value = "IAD")
    public String Iad = "";
    @FieldName(value = "ARC")
    public String Arc = "";
    @FieldName(value = "CID")
    public String Cid = "";
    @FieldName(value = "CVM")
    public String Cvm = "";
    @FieldName(value = "ARQC")
    public String Arqc = "";
}
