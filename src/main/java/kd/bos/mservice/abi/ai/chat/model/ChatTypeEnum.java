/*
 * Lists the two chat types, each pairing a short type code with a multilingual label bridge.
 * getDesc gives the label's default text, and getI18nDesc returns the bridge itself for localized
 * lookup.
 */
package kd.bos.mservice.abi.ai.chat.model;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * @description 对话类型枚举
 */
public enum ChatTypeEnum {

    ASK_DATA("askData", new MultiLangEnumBridge("chatTypeAskData", "问数", Messages.ProjectName.MSERVICE_ABI)),
    INSIGHT_ANALYSIS("insightAnalysis", new MultiLangEnumBridge("chatTypeInsightAnalysis", "洞察分析", Messages.ProjectName.MSERVICE_ABI));

    private String type;
    private MultiLangEnumBridge desc;

    ChatTypeEnum(String type, MultiLangEnumBridge desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the built-in default label, such as 问数 for ASK_DATA, and does no locale lookup.
     */
    public String getDesc() {
        return desc.getDefaultValue();
    }

    public MultiLangEnumBridge getI18nDesc() {
        return desc;
    }
}
