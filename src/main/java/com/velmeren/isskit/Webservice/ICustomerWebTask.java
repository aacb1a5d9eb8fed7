/*
 * Lets a web task report a customer id, which may be null.
 */
package com.velmeren.isskit.Webservice;

public interface ICustomerWebTask {
    Integer getCustomerId();
}
