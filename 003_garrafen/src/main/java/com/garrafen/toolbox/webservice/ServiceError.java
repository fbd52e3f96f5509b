/*
 * Holds the error body the service sends with a non-200 reply, as filled in by Gson; isSuccess
 * always returns false. The parameters field is transient, so Gson skips it by default and it
 * stays null after parsing.
 */
package com.garrafen.toolbox.webservice;

import java.io.Serializable;

public class ServiceError implements Serializable {
	
	private final static boolean SUCCESS = false;
	private int code;
	private int statusCode;
	private String message;
	private transient Object[] parameters;
	private String exceptionMessage;
	private StackTraceElement[] stackTrace;
	
	public boolean isSuccess() {
		return ServiceError.SUCCESS;
	}
	
	public int getCode() {
		return code;
	}
	
	public String getMessage() {
		return message;
	}
	
	public Object[] getParameters() {
		return parameters;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public StackTraceElement[] getStackTrace() {
		return stackTrace;
	}
	
	public int getStatusCode() {
		return statusCode;
	}

}
