/*
 * Holds the separator token placed between referral questions, with a localizable label. The
 * single QA constant supplies the literal "__@QA__" for callers that join or split recommended
 * question text.
 */
package kd.bos.mservice.abi.ai.query.model;

import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.common.i18n.model.MultiLangEnumBridge;

/**
 * 分隔符枚举
 **/
public enum SeparatorEnum {

    /** 推荐问 **/
    QA("__@QA__",
            new MultiLangEnumBridge("separatorQA", "推荐问", Messages.ProjectName.MSERVICE_ABI));

    SeparatorEnum(String separator, MultiLangEnumBridge desc) {
        this.separator = separator;
        this.desc = desc;
    }

    /**
     * 分隔符
     **/
    private String separator;
    /**
     * 描述
     **/
    private MultiLangEnumBridge desc;

    /**
     * Returns the exact token "__@QA__", underscores and @ included, so splitting on it needs no
     * case folding or trimming.
     */
    public String getSeparator() {
        return separator;
    }

    public String getDesc() {
        return desc.getDefaultValue();
    }

    public MultiLangEnumBridge getI18nDesc() {
        return desc;
    }
}
