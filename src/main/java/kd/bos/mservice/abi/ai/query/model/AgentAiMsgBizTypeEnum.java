/*
 * Defines the fixed set of agent message business types, each tying a wire type string to a
 * localizable label and the fully qualified name of the handler class meant to process that
 * message. Callers resolve an incoming type string with getAiMsgBizTypeEnum and then read
 * getHandlerName to pick a handler. The constants share no mutable state; every field is set once
 * by the constructor.
 */
package kd.bos.mservice.abi.ai.query.model;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.model.MultiLangEnumBridge;

import kd.bos.util.StringUtils;

/**
 * agent 消息的类型枚举
 **/
public enum AgentAiMsgBizTypeEnum {

    /** 推荐问题 **/
    REFERRAL_QUESTION("referralQuestion",
            new MultiLangEnumBridge("agentMsgReferralQuestion", "推荐问答", Messages.ProjectName.MSERVICE_ABI),
            "kd.bos.mservice.abi.ai.query.msghandler.multihandler.ReferralQuestionHandler"),

    /** 检索开始 **/
    SEARCH_START("searchStart",
            new MultiLangEnumBridge("agentMsgSearchStart", "检索开始", Messages.ProjectName.MSERVICE_ABI),
            "kd.bos.mservice.abi.ai.query.msghandler.multihandler.SearchStartHandler"),
    /** 检索中 **/
    SEARCH_In("searchIn",
            new MultiLangEnumBridge("agentMsgSearchIn", "检索中", Messages.ProjectName.MSERVICE_ABI),
            ""),
    /** 检索结束显示 **/
    SEARCH_END_SHOW("searchEndShow",
            new MultiLangEnumBridge("agentMsgSearchEndShow", "检索结束显示", Messages.ProjectName.MSERVICE_ABI),
            "kd.bos.mservice.abi.ai.query.msghandler.multihandler.SearchEndShowHandler"),
    /** 检索结束 **/
    SEARCH_END("searchEnd",
            new MultiLangEnumBridge("agentMsgSearchEnd", "检索结束", Messages.ProjectName.MSERVICE_ABI),
            "kd.bos.mservice.abi.ai.query.msghandler.multihandler.SearchEndHandler"),

    /** 澄清节点 **/
    CLARIFYING_NODE("clarifyingNode",
            new MultiLangEnumBridge("agentMsgClarifyingNode", "澄清节点", Messages.ProjectName.MSERVICE_ABI),
            "kd.bos.mservice.abi.ai.query.msghandler.multihandler.ClarifyingNodeHandler");

    /**
     * Each constant passes its type, label bridge and handler name in that order; SEARCH_In passes
     * an empty handler name.
     */
    AgentAiMsgBizTypeEnum(String type, MultiLangEnumBridge desc, String handlerName) {
        this.type = type;
        this.desc = desc;
        this.handlerName = handlerName;
    }

    /**
     * 处理器名
     **/
    private String handlerName;
    /**
     * 消息类型
     **/
    private String type;
    /**
     * 描述
     **/
    private MultiLangEnumBridge desc;

    /**
     * Returns the handler class name as a plain string; nothing in this enum loads or checks that
     * the class exists, and SEARCH_In yields "".
     */
    public String getHandlerName() {
        return handlerName;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the bridge's default value; use getI18nDesc when the bridge object itself is needed.
     */
    public String getDesc() {
        return desc.getDefaultValue();
    }

    public MultiLangEnumBridge getI18nDesc() {
        return desc;
    }

    /**
     * 根据type获取枚举
     */
    public static AgentAiMsgBizTypeEnum getAiMsgBizTypeEnum(String bizType) {
        // Input rejected by StringUtils.isEmpty returns null before any scan, so callers must
        // handle null for both missing and unknown types.
        if (StringUtils.isEmpty(bizType)) {
            return null;
        }
        // Linear scan over values() in declaration order; with six constants the cost is trivial,
        // and the first exact match wins.
        for (AgentAiMsgBizTypeEnum aiMsgBizTypeEnum : AgentAiMsgBizTypeEnum.values()) {
            // The match is exact and case-sensitive on the constant's type, which is always a
            // non-null literal, so equals cannot throw: "searchEnd" returns SEARCH_END, while
            // "SearchEnd" or "search_end" falls through.
            if (aiMsgBizTypeEnum.getType().equals(bizType)) {
                return aiMsgBizTypeEnum;
            }
        }
        // Reached for any non-empty string that matches no constant's type.
        return null;
    }

}
