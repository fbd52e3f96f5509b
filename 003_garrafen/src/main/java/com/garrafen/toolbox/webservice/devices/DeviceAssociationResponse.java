/*
 * Carries a device association result: isSuccess always returns true and getClassName reports the
 * runtime class name.
 */
package com.garrafen.toolbox.webservice.devices;

public class DeviceAssociationResponse {
	
	private final String className = getClass().getName();
	private static final boolean SUCCESS = true;

	public String getClassName() {
		return className;
	}
	public boolean isSuccess() {
		return SUCCESS;
	}
}
