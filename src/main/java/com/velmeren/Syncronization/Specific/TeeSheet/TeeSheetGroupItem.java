package com.velmeren.Syncronization.Specific.TeeSheet;

import com.velmeren.DB.Models.DBProductService;

import java.util.ArrayList;
import java.util.List;

/**
 * The players of a check-in that one order item charges: same fee product and price.
 */
public class TeeSheetGroupItem {
    public final DBProductService service;
    public final Double price;
    public final List<TeeSheetCustomer> customers = new ArrayList<>();

    public TeeSheetGroupItem(DBProductService service, double price) {
        this.service = service;
        this.price = price;
    }

    public void add(TeeSheetCustomer customer) {
        customers.add(customer);
    }
}
