/*
 * Wraps a created ScripTouchDevice as a result; isSuccess always returns true, whatever device is
 * held.
 */
package com.garrafen.toolbox.webservice.devices;

public class DeviceCreateResponse {
	
	private final String className = getClass().getName();
	private static final boolean SUCCESS = true;
	private ScripTouchDevice device;
	
	/**
	 * This constructor leaves device null, so getDevice then returns null.
	 */
	public DeviceCreateResponse() {	
	}
	
	public DeviceCreateResponse(ScripTouchDevice device) {
		this.device = device;
	}

	public String getClassName() {
		return className;
	}
	public boolean isSuccess() {
		return SUCCESS;
	}
	public ScripTouchDevice getDevice() {
		return device;
	}
}
