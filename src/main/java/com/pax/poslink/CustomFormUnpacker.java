/*
 * Parses a split custom form response. The command code picks one of four parsers after the shared
 * result code and text are read from positions 2 and 3. Each parser reads at most one payload
 * field, from position 4, and passes on any negative result from the bound check.
 */
package com.pax.poslink;

import com.pax.poslink.internal.ArgsWriter;
import com.pax.poslink.internal.StringUtils;

import java.util.HashMap;
import java.util.Map;

class CustomFormUnpacker {
    static class GetFormListParser implements ArgsWriter<CustomFormResponse> {
        @Override
        public int write(String transType, String[] args, CustomFormResponse response) {
            final int ret = StringUtils.checkArrayBound(args, 4);
            if (ret < 0) {
                return ret;
            }
            response.FormList = args[4];
            return 0;
        }
    }

    static class GetVarListParser implements ArgsWriter<CustomFormResponse> {
        @Override
        public int write(String transType, String[] args, CustomFormResponse response) {
            final int ret = StringUtils.checkArrayBound(args, 4);
            if (ret < 0) {
                return ret;
            }
            response.VarList = args[4];
            return 0;
        }
    }

    /**
     * Reads no payload; the result fields already set by parse are all this reply fills.
     */
    static class SetVarListParser implements ArgsWriter<CustomFormResponse> {
        @Override
        public int write(String transType, String[] args, CustomFormResponse response) {
            return 0;
        }
    }

    static class RunFormParser implements ArgsWriter<CustomFormResponse> {
        @Override
        public int write(String transType, String[] args, CustomFormResponse response) {
            final int ret = StringUtils.checkArrayBound(args, 4);
            if (ret < 0) {
                return ret;
            }
            response.RunFormResult = args[4];
            return 0;
        }
    }

    /**
     * Keyed by response codes, each one above the matching request code in CustomFormPacker, e.g.
     * D00 is answered by D01.
     */
    private static final Map<String, ArgsWriter<CustomFormResponse>> responseParsers = new HashMap<String, ArgsWriter<CustomFormResponse>>() {
        {
            put("D01", new GetFormListParser());
            put("D03", new GetVarListParser());
            put("D05", new SetVarListParser());
            put("D07", new RunFormParser());
        }
    };

    /**
     * Returns -1 for fewer than four fields and -1001 for an unknown code, in both cases before
     * the response is touched. With exactly four fields only the result code and text are set and
     * no parser runs, so a reply without a payload is not an error.
     */
    public int parse(String transType, String[] args, CustomFormResponse response) {
        if (args.length < 4) {
            return -1;
        }
        if (!responseParsers.containsKey(transType)) {
            return -1001;
        }
        //get parameters
        response.ResultCode = args[2];
        response.ResultTxt = args[3];
        if (args.length == 4) {
            return 0;
        }
        return responseParsers.get(transType).write(transType, args, response);
    }
}
