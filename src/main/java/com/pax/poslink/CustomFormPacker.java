package com.pax.poslink;

import com.pax.poslink.internal.MultiMerchantFormatter;
import com.pax.poslink.internal.PacketWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

class CustomFormPacker {
    /**
     * Appends form name, timeout and continuous-screen flag in that order, and always returns 0.
     */
    static class RunFormWriter implements PacketWriter<CustomFormRequest> {
        @Override
        public int writeTo(CustomFormRequest request, StringBuilder output) {
            output.append("\u001c");
            output.append(request.FormName);
            output.append("\u001c");
            output.append(request.TimeOut);
            output.append("\u001c");
            output.append(request.ContinuousScreen);
            return 0;
        }
    }

    static class SetVarListWriter implements PacketWriter<CustomFormRequest> {
        @Override
        public int writeTo(CustomFormRequest request, StringBuilder output) {
            output.append("\u001c");
            output.append(request.VarList);
            return 0;
        }
    }

    static class GetVarListWriter implements PacketWriter<CustomFormRequest> {
        @Override
        public int writeTo(CustomFormRequest request, StringBuilder output) {
            output.append("\u001c");
            output.append(request.VarNameList);
            return 0;
        }
    }

    static class GetFormListWriter implements PacketWriter<CustomFormRequest> {
        @Override
        public int writeTo(CustomFormRequest request, StringBuilder output) {
            output.append("\u001c");
            output.append(request.FormType);
            return 0;
        }
    }

    /**
     * Request command codes keyed by TransType; the writers map below must use the same keys.
     */
    private static final Map<String, String> formTypeCodes = new HashMap<String, String>() {
        {
            put("GET FORM LIST", "D00");
            put("GET VAR LIST", "D02");
            put("SET VAR LIST", "D04");
            put("RUN FORM", "D06");
        }
    };

    private static final Map<String, PacketWriter> writers = new HashMap<String, PacketWriter>() {
        {
            put("GET FORM LIST", new GetFormListWriter());
            put("GET VAR LIST", new GetVarListWriter());
            put("SET VAR LIST", new SetVarListWriter());
            put("RUN FORM", new RunFormWriter());
        }
    };

    /**
     * An unrecognized TransType gets null for both code and writer, since HashMap.get returns null
     * for a missing key. The return value is whatever buildPacket reports, and nothing is added on
     * a non-zero result.
     */
    public static int encode(CustomFormRequest request, ArrayList<String> outputPackets) {
        String transType = request.TransType;
        StringBuilder packet = new StringBuilder();
        int ret = MultiMerchantFormatter.buildPacket(transType, formTypeCodes.get(transType), request, packet, writers.get(transType));
        if (ret == 0) {
            outputPackets.add(packet.toString());
        }
        return ret;
    }
}
