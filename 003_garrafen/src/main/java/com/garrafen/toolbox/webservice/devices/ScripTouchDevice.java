/*
 * Carries one pad's record between the program and the device service. Gson fills it from a reply,
 * and the setters let a caller build a record or change one before it is written back. The record
 * holds both a numeric product id and a full product object, and nothing here keeps the two in
 * step.
 */
package com.garrafen.toolbox.webservice.devices;

import java.util.Date;

/**
 * The device service's record of one pad, read and written by Gson.
 */
public class ScripTouchDevice {

    /**
     * There is a setter but no getter. Gson reads and writes fields directly, so the id still
     * travels both ways.
     */
    private int id;
    private String uuid;
    private String serial;
    private String glassSerial;
    private String firmwareVersion;
    /**
     * Setting this leaves the product object below unchanged, and setting the product leaves this
     * number unchanged.
     */
    private int productId;
    private ScripTouchProduct product;
    private Date created;
    private Date lastUpdated;
    private Date manufactureDate;

    public void setId(final int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(final String uuid) {
        this.uuid = uuid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(final String serial) {
        this.serial = serial;
    }

    public void setGlassSerial(final String glassSerial) {
        this.glassSerial = glassSerial;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(final String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setProductId(final int productId) {
        this.productId = productId;
    }

    public ScripTouchProduct getProduct() {
        return product;
    }

    public void setProduct(final ScripTouchProduct product) {
        this.product = product;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public void setLastUpdated(final Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setManufactureDate(final Date manufactureDate) {
        this.manufactureDate = manufactureDate;
    }
}
