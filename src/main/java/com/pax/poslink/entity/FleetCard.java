/*
 * Groups fleet card prompt data as public strings, such as odometer, vehicle, driver, employee,
 * licence, job and department identifiers. Each field is tagged with its key name through
 * FieldName and starts empty, so unset values read as empty strings rather than null.
 */
package com.pax.poslink.entity;

import com.pax.poslink.internal.Annotations.FieldName;

public class FleetCard {
    @FieldName(value = "ODOMETER")
    public String Odometer ="";
    @FieldName(value = "VEHICLENO")
    public String VehicleNumber ="";
    @FieldName(value = "JOBNO")
    public String JobNumber = "";
    @FieldName(value = "DRIVERID")
    public String DriverId = "";
    @FieldName(value = "EMPLOYEENO")
    public String EmployeeNumber = "";
    @FieldName(value = "LICENSENO")
    public String LicenseNumber = "";
    @FieldName(value = "JOBID")
    public String JobId="";
    @FieldName(value = "DEPARTMENTNO")
    public String DepartmentNumber="";
    @FieldName(value = "CUSTOMERDATA")
    public String CustomerData="";
    @FieldName(value = "USERID")
    public String UserId ="";
    @FieldName(value = "VEHICLEID")
    public String VehicleId ="";
    @FieldName(value = "FLEETPROMTPCODE")
    public String FleetPromptCode="";
}
