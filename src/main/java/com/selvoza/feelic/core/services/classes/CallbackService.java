/*
 * Reports an outcome: successResponse gets a result of type P, failureResponse an int error code.
 */
package com.selvoza.feelic.core.services.classes;

public interface CallbackService<P> {

    public void successResponse(P result);
    public void failureResponse(int error);

}
