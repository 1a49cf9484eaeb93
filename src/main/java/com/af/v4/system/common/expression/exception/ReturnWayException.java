/*
 * Carries a return statement's value up the Java call stack as an unchecked exception, ending
 * every enclosing sequence on the way.
 */
package com.af.v4.system.common.expression.exception;

/**
 * Thrown by a return statement to carry its value out to the delegate that runs it.
 */
public class ReturnWayException extends RuntimeException {

    private final transient Object returnObject;

    public ReturnWayException(Object returnObject) {
        this.returnObject = returnObject;
    }

    public Object getReturnObject() {
        return returnObject;
    }
}
