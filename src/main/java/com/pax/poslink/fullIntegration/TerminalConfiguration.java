package com.pax.poslink.fullIntegration;

/**
 * EMV terminal data sent with AUTHORIZECARD and INPUTACCOUNTWITHEMV; empty values leave the
 * terminal's own configuration in force.
 */
public class TerminalConfiguration {
    private String emvKernelConfigurationSelection = "";
    private String transactionDate = "";
    private String transactionTime = "";
    private String currencyCode = "";
    private String currencyExponent = "";
    private String merchantCategoryCode = "";
    private String transactionSequenceNumber = "";

    public String getEmvKernelConfigurationSelection() {
        return emvKernelConfigurationSelection;
    }

    public String getTransactionDate() {
        return transactionDate;
    }

    public String getTransactionTime() {
        return transactionTime;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getCurrencyExponent() {
        return currencyExponent;
    }

    public String getMerchantCategoryCode() {
        return merchantCategoryCode;
    }

    public String getTransactionSequenceNumber() {
        return transactionSequenceNumber;
    }
}
