package com.garrafen.toolbox.webservice.devices;

/**
 * A pad model known to the device service, filled by Gson. The USB ids are four-digit lowercase
 * hex, e.g. "18fb"; the serial prefix starts every serial number of the model.
 */
public class ScripTouchProduct {

    private int id;
    private String vendorId;
    private String productId;
    /**
     * Registration puts this at the front of a pad's serial: "XX000123" becomes "STP00123" on the
     * record and on the pad.
     */
    private String serialPrefix;

    public int getId() {
        return id;
    }

    public String getVendorId() {
        return vendorId;
    }

    public String getProductId() {
        return productId;
    }

    public String getSerialPrefix() {
        return serialPrefix;
    }
}
