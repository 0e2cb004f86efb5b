// Stand-in for DataDroid's com.foxykeep.datadroid.exception.ConnectionException (network failure, with HTTP status).
package com.foxykeep.datadroid.exception;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int statusCode;

    public ConnectionException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public ConnectionException(Throwable cause) {
        super(cause);
        this.statusCode = -1;
    }

    public ConnectionException(String message) {
        super(message);
        this.statusCode = -1;
    }

    /** The HTTP status code, or -1 when there was none (I/O failure). */
    public int getStatusCode() {
        return statusCode;
    }
}
