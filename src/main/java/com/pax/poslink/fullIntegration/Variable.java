/*
 * Reads and writes named terminal variables through management requests, up to five per call.
 * getVariable and setVariable follow the same synchronous sequence: a new PosLink gets the comm
 * setting, the request is packed with transaction type "GETVAR" or "SETVAR" and the parsed EDC
 * type, init(commSetting) runs, then ProcessTrans blocks until it returns. Slots pair by index, so
 * variableName goes with variableValue and variableName1 with variableValue1, through slot 4. The
 * same pairing holds for the values SetVariableRequest sends and the values GetVariableResponse
 * reads back.
 */
package com.pax.poslink.fullIntegration;

import android.content.Context;

import com.pax.poslink.CommSetting;
import com.pax.poslink.ManageRequest;
import com.pax.poslink.ManageResponse;
import com.pax.poslink.PosLink;
import com.pax.poslink.ProcessTransResult;
import com.pax.poslink.base.BaseRequest;
import com.pax.poslink.base.BaseResponse;

public class Variable extends FullIntegrationBase {

    /**
     * Runs on the calling thread and returns only after ProcessTrans completes; the response
     * carries the ProcessTransResult and the values read by unpack.
     */
    public static GetVariableResponse getVariable(Context context, GetVariableRequest variablesRequest, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = variablesRequest.pack();
        // 初始化模式
        init(commSetting);
        final ProcessTransResult ptr = posLink.ProcessTrans();
        final GetVariableResponse response = new GetVariableResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    /**
     * Same sequence as getVariable; only the response type differs, and SetVariableResponse keeps
     * just the result code and text.
     */
    public static SetVariableResponse setVariable(Context context, SetVariableRequest variablesRequest, CommSetting commSetting) {
        PosLink posLink = new PosLink(context);
        posLink.SetCommSetting(commSetting);

        posLink.ManageRequest = variablesRequest.pack();
        // 初始化模式
        init(commSetting);
        final ProcessTransResult ptr = posLink.ProcessTrans();
        final SetVariableResponse response = new SetVariableResponse();
        response.setProcessTransResult(ptr);
        response.unpack(posLink.ManageResponse);
        return response;
    }

    /**
     * All eleven fields default to an empty string, so unset slots are packed as "" rather than
     * null; a setter given null replaces that default and null is sent.
     */
    public static class SetVariableRequest extends BaseRequest<ManageRequest> {
        private String edcType = "";
        private String variableName = "";
        private String variableValue = "";
        private String variableName1 = "";
        private String variableValue1 = "";
        private String variableName2 = "";
        private String variableValue2 = "";
        private String variableName3 = "";
        private String variableValue3 = "";
        private String variableName4 = "";
        private String variableValue4 = "";

        /**
         * Setters store values as given, with no length or content check; any validation happens
         * beyond this class.
         */
        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableValue(String variableValue) {
            this.variableValue = variableValue;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableValue1(String variableValue1) {
            this.variableValue1 = variableValue1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableValue2(String variableValue2) {
            this.variableValue2 = variableValue2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableValue3(String variableValue3) {
            this.variableValue3 = variableValue3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        public void setVariableValue4(String variableValue4) {
            this.variableValue4 = variableValue4;
        }

        /**
         * The raw string is kept here and converted only when pack calls ParseEDCType.
         */
        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public String getEdcType() {
            return edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            r.TransType = r.ParseTransType("SETVAR");
            // An unset edcType reaches ParseEDCType as an empty string.
            r.EDCType = r.ParseEDCType(edcType);
            // Slots copy one to one. For example, setting only variableName "A" and variableValue
            // "1" sends VarName "A", VarValue "1" and empty strings in slots 1 to 4.
            r.VarName = variableName;
            r.VarValue = variableValue;
            r.VarName1 = variableName1;
            r.VarValue1 = variableValue1;
            r.VarName2 = variableName2;
            r.VarValue2 = variableValue2;
            r.VarName3 = variableName3;
            r.VarValue3 = variableValue3;
            r.VarName4 = variableName4;
            r.VarValue4 = variableValue4;
            return r;
        }
    }

    /**
     * Has the same name slots and EDC type as SetVariableRequest but no values, since the values
     * come back in GetVariableResponse.
     */
    public static class GetVariableRequest extends BaseRequest<ManageRequest> {
        private String variableName = "";
        private String variableName1 = "";
        private String variableName2 = "";
        private String variableName3 = "";
        private String variableName4 = "";
        private String edcType = "";

        public void setVariableName(String variableName) {
            this.variableName = variableName;
        }

        public void setVariableName1(String variableName1) {
            this.variableName1 = variableName1;
        }

        public void setVariableName2(String variableName2) {
            this.variableName2 = variableName2;
        }

        public void setVariableName3(String variableName3) {
            this.variableName3 = variableName3;
        }

        public void setVariableName4(String variableName4) {
            this.variableName4 = variableName4;
        }

        public void setEdcType(String edcType) {
            this.edcType = edcType;
        }

        public String getVariableName() {
            return variableName;
        }

        public String getVariableName1() {
            return variableName1;
        }

        public String getVariableName2() {
            return variableName2;
        }

        public String getVariableName3() {
            return variableName3;
        }

        public String getVariableName4() {
            return variableName4;
        }

        public String getEdcType() {
            return edcType;
        }

        @Override
        protected ManageRequest pack() {
            ManageRequest r = new ManageRequest();
            // No VarValue fields are set for a read; unpack takes the values from the response's
            // VarValue to VarValue4.
            r.TransType = r.ParseTransType("GETVAR");
            r.EDCType = r.ParseEDCType(edcType);
            r.VarName = variableName;
            r.VarName1 = variableName1;
            r.VarName2 = variableName2;
            r.VarName3 = variableName3;
            r.VarName4 = variableName4;
            return r;
        }


    }

    public static class SetVariableResponse extends BaseResponse<ManageResponse> {
        @Override
        protected void unpack(ManageResponse type) {
            // A null response leaves resultCode and resultTxt unchanged.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
        }
    }

    /**
     * Value slots start as empty strings, so an unpacked null response, or one never unpacked,
     * makes every getter return "".
     */
    public static class GetVariableResponse extends BaseResponse<ManageResponse> {
        private String variableValue = "";
        private String variableValue1 = "";
        private String variableValue2 = "";
        private String variableValue3 = "";
        private String variableValue4 = "";

        public String getVariableValue() {
            return variableValue;
        }

        public String getVariableValue1() {
            return variableValue1;
        }

        public String getVariableValue2() {
            return variableValue2;
        }

        public String getVariableValue3() {
            return variableValue3;
        }

        public String getVariableValue4() {
            return variableValue4;
        }

        @Override
        protected void unpack(ManageResponse type) {
            // On a null response nothing is copied, including resultCode and resultTxt.
            if (type == null) {
                return;
            }
            resultCode = type.ResultCode;
            resultTxt = type.ResultTxt;
            // Values are copied by slot index, so getVariableValue2 holds the value for the name
            // set with setVariableName2.
            variableValue = type.VarValue;
            variableValue1 = type.VarValue1;
            variableValue2 = type.VarValue2;
            variableValue3 = type.VarValue3;
            variableValue4 = type.VarValue4;
        }
    }
}
