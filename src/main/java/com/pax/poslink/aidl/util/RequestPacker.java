/*
 * Builds the JSON strings sent back over the AIDL link: a code/value/value2 reply from a
 * TransResult, input-area geometry tagged with the state it answers, and a list payload. Each
 * method fills a fresh JSONObject and returns its toString. JSONException is caught, so a string
 * is always returned.
 */
package com.pax.poslink.aidl.util;

import com.pax.poslink.fullIntegration.InputAccount;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestPacker {
    /**
     * A null value or value2 becomes an empty string, so all three keys are always present; new
     * TransResult<>(SUCC, "1234") packs to code 0, value "1234", value2 "".
     */
    public static String packCodeValueJson(TransResult<?> result) {
        JSONObject object = new JSONObject();
        try {
            object.put(MessageConstant.JSON_KEY_CODE, result.getCode());
            object.put(MessageConstant.JSON_KEY_VALUE, result.getValue() == null ? "" : result.getValue());
            object.put(MessageConstant.JSON_KEY_VALUE2, result.getValue2() != null ? result.getValue2() : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Sends the screen area as offsetX, offsetY, width and height plus the state under sendState.
     */
    public static String packInputAreaJson(int offsetX, int offsetY, int width, int height, String state) {
        JSONObject area = new JSONObject();
        try {
            area.put(MessageConstant.JSON_KEY_OFFSETX, offsetX);
            area.put(MessageConstant.JSON_KEY_OFFSETY, offsetY);
            area.put(MessageConstant.JSON_KEY_WIDTH, width);
            area.put(MessageConstant.JSON_KEY_HEIGHT, height);
            area.put(MessageConstant.JSON_KEY_HEIGHT, height);
            area.put(MessageConstant.JSON_KEY_SEND_STATE, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return area.toString();
    }

    /**
     * Same layout, read from InputAreaParams with its hint added; org.json put with a null value
     * drops the key, so a null hint is left out.
     */
    public static String packInputAreaJson(InputAccount.InputAreaParams params , String state) {
        JSONObject area = new JSONObject();
        try {
            area.put(MessageConstant.JSON_KEY_OFFSETX, params.offsetX);
            area.put(MessageConstant.JSON_KEY_OFFSETY, params.offsetY);
            area.put(MessageConstant.JSON_KEY_WIDTH, params.width);
            area.put(MessageConstant.JSON_KEY_HEIGHT, params.height);
            area.put(MessageConstant.JSON_KEY_HINT, params.hint);
            area.put(MessageConstant.JSON_KEY_SEND_STATE, state);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return area.toString();
    }


    /**
     * Result carrier for packCodeValueJson: resultCode is an int such as SUCC or ERROR, and value
     * and value2 share the type T.
     */
    public static class TransResult<T> {
        public static final int SUCC = 0;
        public static final int ERROR = -1;

        private int resultCode;
        private T value;
        private T value2;

        /**
         * value2 stays null here, which packCodeValueJson writes as an empty string.
         */
        public TransResult(int resultCode, T value) {
            this.resultCode = resultCode;
            this.value = value;
        }

        public TransResult(int resultCode, T value, T value2) {
            this.resultCode = resultCode;
            this.value = value;
            this.value2 = value2;
        }

        public int getCode() {
            return resultCode;
        }

        public T getValue() {
            return value;
        }

        public T getValue2(){
            return value2;
        }
    }


    /**
     * Keeps element order: ["a","b"] packs to {"list":["a","b"]}, and an empty list gives
     * {"list":[]}.
     */
    public static String packList(List<String> list) {
        JSONObject object = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (String item : list) {
                array.put(item);
            }
            object.put(MessageConstant.JSON_KEY_LIST, array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }
}
