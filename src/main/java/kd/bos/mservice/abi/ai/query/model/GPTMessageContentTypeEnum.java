/*
 * Enumerates the two content types a GPT message can carry, plain text and JSON, each pairing its
 * lowercase type string with a localizable label. Callers read getType for the string and getDesc
 * or getI18nDesc for the label.
 */
package kd.bos.mservice.abi.ai.query.model;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 消息类型枚举
 */
public enum GPTMessageContentTypeEnum {

    /** 普通文本 **/
    TEXT("text",
            new MultiLangEnumBridge("gptContentTypeText", "普通文本", Messages.ProjectName.MSERVICE_ABI)),
    /** json对象 **/
    JSON("json",
            new MultiLangEnumBridge("gptContentTypeJson", "对象", Messages.ProjectName.MSERVICE_ABI));

    /**
     * Stores the type string and label bridge once per constant; nothing changes them afterwards.
     */
    GPTMessageContentTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * 消息类型
     **/
    private String type;
    /**
     * 描述
     **/
    private MultiLangEnumBridge desc;

    public String getType() {
        return type;
    }

    /**
     * Returns only the default value; the JSON constant's default label is the shorter "对象".
     */
    public String getDesc() {
        return desc.getDefaultValue();
    }

    public MultiLangEnumBridge getI18nDesc() {
        return desc;
    }
}
