package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.annotations.Expose;

/**
 * A player of a tee sheet check-in with the green and cart fees charged for the round.
 */
public class TeeSheetCustomer {
    @Expose public int teeTimeId;
    @Expose public int customerId;
    @Expose public String firstName;
    @Expose public String lastName;
    @Expose public Double greenFee;
    @Expose public String greenSku;
    @Expose public Double cartFee;
    @Expose public String cartSku;
}
