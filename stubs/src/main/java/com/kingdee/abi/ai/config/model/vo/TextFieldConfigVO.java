// Stand-in for the BI engine's AI configuration of a text field, with synonyms of its member values.
package com.kingdee.abi.ai.config.model.vo;

import java.util.List;
import java.util.Map;

public class TextFieldConfigVO extends BaseFieldConfigVO {

    private Map<String, List<SynonymItemVO>> dimMemberSynonyms;

    public Map<String, List<SynonymItemVO>> getDimMemberSynonyms() {
        return dimMemberSynonyms;
    }

    public void setDimMemberSynonyms(Map<String, List<SynonymItemVO>> dimMemberSynonyms) {
        this.dimMemberSynonyms = dimMemberSynonyms;
    }
}
