/*
 * Gson model of a PJ command request, filled through setters and turned into JSON; nothing here
 * reads the values back. A CommandSet holds the version and its Command list, and each Command
 * names the command and holds its CommandData.
 */
package com.pax.poslink.internal.command;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The JSON body of a command sent in the PJ protocol, such as one slice of a resource upload:
 * {"Version":"1.53","Commands":[{"CommandName":"UploadResourceFile","CommandData":{"Name":..,
 * "Offset":<offset of this slice>,"Id":..,"DataBlock":<Base64>}}]}
 */
public class CommandSet {
    @SerializedName("Version")
    private String version;
    /**
     * If left null, the shared Gson leaves Commands out of the JSON, since it doesn't serialize
     * nulls.
     */
    @SerializedName("Commands")
    private List<Command> commands;

    public void setVersion(String version) {
        this.version = version;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }

    public static class Command {
        @SerializedName("CommandName")
        private String commandName;
        @SerializedName("CommandData")
        private CommandData commandData;

        public void setCommandName(String commandName) {
            this.commandName = commandName;
        }

        public void setCommandData(CommandData commandData) {
            this.commandData = commandData;
        }
    }

    public static class CommandData {
        @SerializedName("Name")
        private String name;
        /**
         * Kept as a String, so the offset goes out as a quoted JSON value such as "0" rather than
         * a number.
         */
        @SerializedName("Offset")
        private String offset;
        @SerializedName("Id")
        private String id;
        /**
         * Already Base64 text; nothing here encodes it.
         */
        @SerializedName("DataBlock")
        private String dataBlock;

        public void setName(String name) {
            this.name = name;
        }

        public void setOffset(String offset) {
            this.offset = offset;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDataBlock(String dataBlock) {
            this.dataBlock = dataBlock;
        }
    }
}
