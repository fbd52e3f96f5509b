package com.garrafen.licenses;

/**
 * The kinds of restriction an assignment may carry, one for each Restriction subclass.
 */
public enum RestrictionType {
    DEVICE,
    COMPUTER,
    NETWORK_ADAPTER,
    /**
     * Carried by UnknownRestriction, which an unrecognised type such as "dongle" produces.
     */
    UNKNOWN
}
