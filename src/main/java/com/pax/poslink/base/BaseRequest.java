/*
 * Root of the request types; each subclass's pack turns the request into a value of type T.
 */
package com.pax.poslink.base;

public abstract class BaseRequest<T> {

    protected abstract T pack();
}
