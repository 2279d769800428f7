/*
 * Checked exception carrying only a message, thrown by the filter services when a request fails.
 */
package com.lanvebex.strRefinement.services;

public class ENOStrRefinementException extends Exception {

	private static final long serialVersionUID = 1L;

	public ENOStrRefinementException(String message) {
        super(message);
    }
}
