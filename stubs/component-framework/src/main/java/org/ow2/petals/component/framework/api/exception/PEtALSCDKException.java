/*
 * Stand-in for the component framework's exception.
 */
package org.ow2.petals.component.framework.api.exception;

public class PEtALSCDKException extends Exception {

    private static final long serialVersionUID = 1L;

    public PEtALSCDKException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
