/*
 * One access point name as the terminal stores it, copied field by field from the platform's APN
 * record.
 */
package com.pax.poslink.entity;

/**
 * Every field is final and set once by the constructor. Nothing is validated or defaulted, so any
 * string field holds whatever the caller passed, null included.
 */
public class ApnInfo {
    public final String apn;
    public final int authtype;
    public final int bearer;
    public final boolean carrierEnabled;
    public final int current;
    public final int id;
    public final String mcc;
    public final String mmsc;
    public final String mmsport;
    public final String mmsproxy;
    public final String mnc;
    public final String mvnoMatchData;
    public final String mvnoType;
    public final String name;
    public final String numeric;
    public final String password;
    public final String port;
    public final String protocol;
    public final String proxy;
    public final String roamingProtocol;
    public final String server;
    public final String type;
    public final String user;

    /**
     * The parameters follow the fields in alphabetical order. Neighbours often share a type, such
     * as mmsc, mmsport and mmsproxy, or id after current, so swapped arguments still compile; keep
     * the order when adding a field.
     */
    public ApnInfo(String apn, int authtype, int bearer, boolean carrierEnabled, int current, int id, String mcc,
                   String mmsc, String mmsport, String mmsproxy, String mnc, String mvnoMatchData, String mvnoType,
                   String name, String numeric, String password, String port, String protocol, String proxy,
                   String roamingProtocol, String server, String type, String user) {
        // Plain assignments only: strings are stored by reference, and numbers are not
        // range-checked.
        this.apn = apn;
        this.authtype = authtype;
        this.bearer = bearer;
        this.carrierEnabled = carrierEnabled;
        this.current = current;
        this.id = id;
        this.mcc = mcc;
        this.mmsc = mmsc;
        this.mmsport = mmsport;
        this.mmsproxy = mmsproxy;
        this.mnc = mnc;
        this.mvnoMatchData = mvnoMatchData;
        this.mvnoType = mvnoType;
        this.name = name;
        this.numeric = numeric;
        this.password = password;
        this.port = port;
        this.protocol = protocol;
        this.proxy = proxy;
        this.roamingProtocol = roamingProtocol;
        this.server = server;
        this.type = type;
        this.user = user;
    }
}
