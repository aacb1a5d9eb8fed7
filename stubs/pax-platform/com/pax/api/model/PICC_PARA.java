// Stands in for the PAX terminal's platform API: contactless reader settings passed to piccSetup.
package com.pax.api.model;

public class PICC_PARA {
    public byte picc_cmd_exchange_set_w;
    public byte picc_cmd_exchange_set_val;
}
