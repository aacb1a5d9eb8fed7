/*
 * Collects the protocol's field tag annotation and the Gson model a PJ reply is parsed into: the
 * reply's Messages array becomes ResourceItem entries, each pairing a command name with a
 * ResultInfo holding the result code and text.
 */
package com.pax.poslink.internal;

import com.google.gson.annotations.SerializedName;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

public class Annotations {

    /**
     * The tag under which a String field travels in the KEY=value lists of the protocol.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FieldName {
        /**
         * The tag itself; RUNTIME retention is what lets reflection read it off the field.
         */
        String value();
    }

    /**
     * The JSON reply of the PJ protocol:
     * {"Version":"1.53","Messages":[{"Command":"UploadResourceFile","Result":{"ResultCode":..,"ResultTxt":..}}]}
     */
    public static class JsonResponse {
        @SerializedName("Messages")
        private List<ResourceItem> items;

        public List<ResourceItem> getItems() {
            // A reply without Messages leaves the field null, so an empty list is returned instead
            // and callers can loop without a null check.
            return items == null ? new ArrayList<ResourceItem>() : items;
        }

        public static class ResourceItem {
            @SerializedName("Command")
            private String command;
            @SerializedName("Result")
            private ResultInfo result;

            public String getCommand() {
                return command;
            }

            public ResultInfo getResult() {
                // Null when the entry carries no Result object.
                return result;
            }
        }

        public static class ResultInfo {
            @SerializedName("ResultCode")
            private String resultCode;
            @SerializedName("ResultTxt")
            private String resultTxt;

            public String getResultCode() {
                return resultCode;
            }

            public String getResultTxt() {
                return resultTxt;
            }
        }
    }
}
