package com.garrafen.signandsave.portalaccess;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The hardware addresses of this machine's network interfaces.
 */
public class MacAddresses {

    /**
     * @return one entry for each network interface that has a hardware address, in the order the
     *         system lists the interfaces (empty if none has one)
     */
    public Set<MacAddressInfo> getSetOfMacInfo() throws SocketException {
        // Listing order is kept. MacAddressInfo has no equals, so two interfaces with the same
        // address both stay in the set.
        Set<MacAddressInfo> set = new LinkedHashSet<>();
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = ni.getHardwareAddress();
            // Null and empty addresses are both skipped.
            if (address != null && address.length > 0) {
                set.add(new MacAddressInfo(address));
            }
        }
        return set;
    }
}
