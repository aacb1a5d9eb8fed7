// Stands in for the PAX terminal's platform API: one stored access point name.
package com.pax.api.model;

public class Apn {
    public String apn;
    public int authtype;
    public int bearer;
    public boolean carrier_enabled = true;
    public int current;
    public int id;
    public String mcc;
    public String mmsc;
    public String mmsport;
    public String mmsproxy;
    public String mnc;
    public String mvno_match_data;
    public String mvno_type;
    public String name;
    public String numeric;
    public String password;
    public String port;
    public String protocol;
    public String proxy;
    public String roaming_protocol;
    public String server;
    public String type;
    public String user;
}
