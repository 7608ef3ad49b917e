// Stand-in for the BI engine's AI call channels: the ABI harness chat, or an open-API caller.
package com.kingdee.abi.ai.recall.enums;

public enum ChannelType {
    ABI, OPEN_API;

    /** The channel of that name, in any case; anything else is an IllegalArgumentException. */
    public static ChannelType fromString(String value) {
        for (ChannelType type : values()) {
            if (type.name().equalsIgnoreCase(value == null ? null : value.trim())) {
                return type;
            }
        }
        throw new IllegalArgumentException("Invalid channel: " + value);
    }
}
