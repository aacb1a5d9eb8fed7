package com.velmeren.Syncronization.Specific.TeeSheet;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A group's check-in for a tee time, as the tee sheet keeps it.
 */
public class TeeSheetCheckIn {
    @Expose public int id;
    @Expose public String courseName;
    @Expose public String startingTee;
    @Expose public Date teeTime;
    @Expose public List<TeeSheetCustomer> customers = new ArrayList<>();
}
