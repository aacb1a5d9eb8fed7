package com.velmeren.Syncronization.Specific;

import com.velmeren.DB.Models.DBCompany;

import java.util.Map;

/**
 * Gets every location the signed-in employee may work at.
 */
public class EmployeeLocationsGetTask extends SpecialGetTask {
    public EmployeeLocationsGetTask(Map<String, Object> params) {
        super(0, "employee/locations", params, DBCompany.class);
    }
}
