/*
 * Checked exception carrying an ErrorInfo; every constructor funnels into the last one, which
 * takes the exception message from that ErrorInfo and keeps an optional cause.
 */
package com.obvivik.fastfiletransfer.engine;

public class AppException extends Exception {

    ErrorInfo error;

    public AppException (int code, String message) {
        this (new ErrorInfo(code, message));
    }

    public AppException (int code, String message, Exception inner) {
        this (new ErrorInfo(code, message), inner);
    }

    public AppException (ErrorInfo error) {
        this (error, null);
    }

    public AppException (ErrorInfo error, Exception inner) {
        super (error.getMessage(), inner);
        this.error = error;
    }

    public ErrorInfo getError() {
        return error;
    }
}
