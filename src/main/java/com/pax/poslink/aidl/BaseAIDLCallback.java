package com.pax.poslink.aidl;

/**
 * Common type of the step callbacks an app passes to the full-integration commands.
 */
public interface BaseAIDLCallback {
}
