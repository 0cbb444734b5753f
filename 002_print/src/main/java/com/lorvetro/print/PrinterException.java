/*
 * Unchecked exception for all print-layer failures; the second constructor keeps the underlying
 * cause when a lower-level error is wrapped.
 */
package com.lorvetro.print;

public class PrinterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PrinterException(String message) {
        super(message);
    }

    public PrinterException(String message, Throwable cause) {
        super(message, cause);
    }
}
