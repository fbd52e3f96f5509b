package com.garrafen.signandsave.portalaccess;

/**
 * The hardware address of one network interface.
 */
public class MacAddressInfo {

    private final byte[] address;

    MacAddressInfo(byte[] address) {
        // Copied, so later changes to the caller's array leave this address as it was.
        this.address = address.clone();
    }

    /**
     * @return the address as hex pairs separated by '-', upper case, e.g. "00-1A-2B-3C-4D-5E"
     */
    public String getMacAddress() {
        StringBuilder sb = new StringBuilder();
        for (byte b : address) {
            if (sb.length() > 0) {
                sb.append('-');
            }
            // A negative byte prints as its unsigned value: -1 gives "FF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }
}
