/*
 * Holds a multi-merchant id and name, tagged MM_ID and MM_NAME, both empty until set.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class MultiMerchant {
    @FieldName(value = "MM_ID")
    public String Id = "";
    @FieldName(value = "MM_NAME")
    public String Name = "";
}
