// Stand-in for the BI engine's untranslated text constants: the templates of a recommended question.
package com.kingdee.abi.common.i18n.untrans;

public final class ABIConstellationUntrans {

    public static final String[] RECOMMEND_TEMPLATES = {
        "${主题名称}的整体情况如何？", "${主题名称}最近有哪些变化？", "${主题名称}中排名前五的是哪些？"
    };

    private ABIConstellationUntrans() {
    }
}
