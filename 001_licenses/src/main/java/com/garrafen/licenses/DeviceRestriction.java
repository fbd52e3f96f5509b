/*
 * A restriction keyed by a single device UUID string, which toString adds as one line after the
 * shared block that Restriction.toString produces.
 */
package com.garrafen.licenses;

public class DeviceRestriction extends Restriction {

    private final String deviceUuid;

    /**
     * Private; callers outside this class can't construct it with new.
     */
    private DeviceRestriction(int id, int assignmentId,
            RestrictionType restrictionType, String type, String description,
            String deviceUuid) {
        super(id, assignmentId, restrictionType, type, description);
        this.deviceUuid = deviceUuid;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(super.toString());
        sb.append("       deviceUuid: ").append(deviceUuid).append('\n');
        return sb.toString();
    }

    public String getDeviceUuid() {
        return deviceUuid;
    }

}
