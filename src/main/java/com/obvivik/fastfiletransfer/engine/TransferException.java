/*
 * Checked exception with only an optional message, no cause.
 */
package com.obvivik.fastfiletransfer.engine;

public class TransferException extends Exception {

    public TransferException () {
        super();
    }

    public TransferException (String message) {
        super(message);
    }
}
