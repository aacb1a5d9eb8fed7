/*
 * Mutable holder of what the terminal answered about its protocol: the largest packet it takes,
 * its description of the protocol and the ProtocolType that follows from it.
 */
package com.pax.poslink.internal;

public class ChunkSource {
    public String maxPacketLength;
    public String description;
    public ProtocolType protocolType;
}
