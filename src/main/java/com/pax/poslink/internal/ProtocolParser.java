package com.pax.poslink.internal;

/**
 * Reads the terminal's answer to the protocol query that ProtocolRequestPacker packs:
 * I01 FS version FS result code FS result text FS protocol FS largest packet length.
 * A terminal that answers with another command or a failing result code keeps the old protocol.
 */
public class ProtocolParser {
    private static final String FS = "\u001c";
    private static final String ETX = "\u0003";
    private static final String SUCCESS = "000000";

    public static ChunkSource parse(String response) {
        ChunkSource source = new ChunkSource();
        source.protocolType = ProtocolType.PROTOCOL_TYPE_OLD;
        source.description = "";
        source.maxPacketLength = "";

        String message = response;
        int etx = message.lastIndexOf(ETX);
        if (etx >= 0) {
            message = message.substring(0, etx);
        }
        String[] fields = message.split(FS, -1);
        if (fields.length < 3 || !"I01".equals(fields[0]) || !SUCCESS.equals(fields[2])) {
            return source;
        }
        if (fields.length > 4) {
            source.description = fields[4];
        }
        if (fields.length > 5) {
            source.maxPacketLength = fields[5];
        }
        if (source.description.startsWith("PJ")) {
            source.protocolType = ProtocolType.PROTOCOL_TYPE_PJ;
        }
        return source;
    }
}
