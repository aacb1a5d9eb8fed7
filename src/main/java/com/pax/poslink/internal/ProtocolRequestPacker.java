package com.pax.poslink.internal;

import com.pax.poslink.POSLinkCommon;

import java.util.ArrayList;

public class ProtocolRequestPacker {
    // 组装 STX + "I00" + FS + "1.53" + ETX + LRC 的版本请求帧
    public static void pack(ArrayList<String> packets) {
        String dataSegment = "\u001c" + "1.53";
        String seg = "I00" + dataSegment + "\u0003";
        char lrc = POSLinkCommon.lrc(seg);
        seg = "\u0002" + seg + String.valueOf(lrc);
        packets.add(seg);
    }

}
