// Stand-in for DataDroid's com.foxykeep.datadroid.exception.DataException (unusable response data).
package com.foxykeep.datadroid.exception;

public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(Throwable cause) {
        super(cause);
    }
}
