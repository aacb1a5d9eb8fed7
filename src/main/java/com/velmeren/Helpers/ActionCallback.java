/*
 * A callback with no arguments and no result, run through execute.
 */
package com.velmeren.Helpers;

public interface ActionCallback {
    void execute();
}
