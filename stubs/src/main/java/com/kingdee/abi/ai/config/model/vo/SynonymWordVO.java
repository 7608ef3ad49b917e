// Stand-in for the BI engine's standard word with its synonyms.
package com.kingdee.abi.ai.config.model.vo;

import java.util.List;

public class SynonymWordVO {

    private String standardWord;
    private List<SynonymItemVO> synonymItems;

    public String getStandardWord() {
        return standardWord;
    }

    public void setStandardWord(String standardWord) {
        this.standardWord = standardWord;
    }

    public List<SynonymItemVO> getSynonymItems() {
        return synonymItems;
    }

    public void setSynonymItems(List<SynonymItemVO> synonymItems) {
        this.synonymItems = synonymItems;
    }
}
