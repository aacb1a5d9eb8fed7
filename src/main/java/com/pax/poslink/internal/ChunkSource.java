/*
 * Mutable holder pairing a string value with its description and a ProtocolType.
 */
package com.pax.poslink.internal;

public class ChunkSource {
    public String value;
    public String description;
    public ProtocolType extra;
}
