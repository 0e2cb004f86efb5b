package com.dramebex.http;

import com.foxykeep.datadroid.exception.CustomRequestException;

/**
 * This custom exception is thrown when a specific situation occured during the
 * request treatment.
 * 
 */
public class MyCustomRequestException extends CustomRequestException {

    /**
     * Automatically generated.
     */
    private static final long serialVersionUID = -8215064867471739222L;

}
