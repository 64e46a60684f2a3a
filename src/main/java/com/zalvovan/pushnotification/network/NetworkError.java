package com.zalvovan.pushnotification.network;

/**
 * Outcome of a NetworkExecutor request, with the code and message it is reported with.
 */
public enum NetworkError {
    NO_ERROR(0, "No error"),
    URL_IS_WRONG(-1, "The URL is empty or not http(s)"),
    SOCKET_TIMEOUT(-2, "The connection timed out"),
    NETWORK_CONNECTION_EXCEPTION(-3, "The server could not be reached"),
    UNSUPPORTED_EXCEPTION(-4, "The request failed");

    private final int code;
    private final String message;

    NetworkError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int errorCode() {
        return code;
    }

    public String errorMessage() {
        return message;
    }
}
