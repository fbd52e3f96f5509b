/*
 * Carries a parsed ServiceError as an IOException whose message is the error's message; the error
 * passed in must not be null.
 */
package com.garrafen.toolbox.webservice;

import java.io.IOException;

public class ServiceErrorException extends IOException {
	
	private final ServiceError error;
	
	public ServiceErrorException(final ServiceError error) {
		super(error.getMessage());
		this.error = error;
	}
	
	public ServiceError getServiceError() {
		return this.error;
	}

}
