/*
 * Immutable pair of an integer code and a message. isSuccess holds only for code 0, isFailure is
 * its exact negation, and toString prints the code and the message.
 */
package com.obvivik.fastfiletransfer.engine;

/**
 * A result code with its message; code 0 is success, as in the billing API.
 */
public class ErrorInfo {

    private final int code;
    private final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return code == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "ErrorInfo: " + code + " " + message;
    }
}
