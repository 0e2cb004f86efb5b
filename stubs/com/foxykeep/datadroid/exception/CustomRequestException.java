// Stand-in for DataDroid's com.foxykeep.datadroid.exception.CustomRequestException (base of app-specific request errors).
package com.foxykeep.datadroid.exception;

public class CustomRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public CustomRequestException() {
        super();
    }
}
