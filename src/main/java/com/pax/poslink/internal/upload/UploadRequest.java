/*
 * Gson model of a PJ upload request, built through setters and serialized: the request holds a
 * version and a Message list, and each Message names its command and carries one Resource with the
 * slice's fields. All values are Strings, so numbers and flags go out as quoted JSON values.
 */
package com.pax.poslink.internal.upload;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON body of a resource upload in the PJ protocol:
 * {"Version":"1.53","Messages":[{"Command":"UploadResourceFile","Resource":{"ResourceId":..,
 * "SliceSize":<offset of this slice>,"InputEnd":"0" on the last slice else "1","Content":<Base64>}}]}
 */
public class UploadRequest {
    @SerializedName("Version")
    private String version;
    /**
     * A null list is left out of the JSON by the shared Gson, which doesn't write nulls.
     */
    @SerializedName("Messages")
    private List<Message> messages;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setMessages(List<Message> messages) {
        this.messages = messages;
    }

    public static class Message {
        @SerializedName("Command")
        private String command;
        @SerializedName("Resource")
        private Resource resource;

        public void setCommand(String command) {
            this.command = command;
        }

        public void setResource(Resource resource) {
            this.resource = resource;
        }
    }

    public static class Resource {
        @SerializedName("ResourceId")
        private String resourceId;
        @SerializedName("SliceSize")
        private String sliceSize;
        @SerializedName("InputEnd")
        private String inputEnd;
        /**
         * Expects text already in Base64; no encoding happens here.
         */
        @SerializedName("Content")
        private String content;

        public void setResourceId(String resourceId) {
            this.resourceId = resourceId;
        }

        public void setSliceSize(String sliceSize) {
            this.sliceSize = sliceSize;
        }

        public void setInputEnd(String inputEnd) {
            this.inputEnd = inputEnd;
        }

        public void setContent(String content) {
            this.content = content;
        }
    }
}
