/*
 * Holder of seven EMV values, each a string with a getter and a setter. Nothing here parses, pads
 * or checks a value, so the caller must supply each one already in the form the terminal expects.
 * Every field starts as an empty string, and each setter stores exactly what it is given, null
 * included; a getter therefore returns null only after null was set.
 */
package com.pax.poslink.fullIntegration;

/**
 * EMV terminal data sent with AUTHORIZECARD and INPUTACCOUNTWITHEMV; empty values leave the
 * terminal's own configuration in force.
 */
public class TerminalConfiguration {
    private String emvKernelConfigurationSelection = "";
    /**
     * Date and time are kept as two separate strings, and no date or time format is applied or
     * checked here.
     */
    private String transactionDate = "";
    private String transactionTime = "";
    private String currencyCode = "";
    /**
     * Kept as a string like the other values, not as a number, so leading zeros survive as given.
     */
    private String currencyExponent = "";
    private String merchantCategoryCode = "";
    private String transactionSequenceNumber = "";

    public String getEmvKernelConfigurationSelection() {
        return emvKernelConfigurationSelection;
    }

    /**
     * A later call replaces the earlier value. Setting "" again restores the unset state that the
     * class comment describes.
     */
    public void setEmvKernelConfigurationSelection(String emvKernelConfigurationSelection) {
        this.emvKernelConfigurationSelection = emvKernelConfigurationSelection;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public void setTransactionDate(String transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public void setTransactionTime(String transactionTime) {
        this.transactionTime = transactionTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public void setCurrencyExponent(String currencyExponent) {
        this.currencyExponent = currencyExponent;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public void setMerchantCategoryCode(String merchantCategoryCode) {
        this.merchantCategoryCode = merchantCategoryCode;
    }

    public String getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }

    public void setTransactionSequenceNumber(String transactionSequenceNumber) {
        this.transactionSequenceNumber = transactionSequenceNumber;
    }
}
