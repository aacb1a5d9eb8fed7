package com.pax.poslink;

public class VASResponseInfo {
    public String VASCode = "";
    /**
     * One entry for each record the terminal sent, split on RS.
     */
    public String[] VASData = new String[0];
    public String NDEFData = "";
}
