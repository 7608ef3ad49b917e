// Stand-in for the BI engine's single synonym.
package com.kingdee.abi.ai.config.model.vo;

public class SynonymItemVO {

    private String synonymWord;

    public String getSynonymWord() {
        return synonymWord;
    }

    public void setSynonymWord(String synonymWord) {
        this.synonymWord = synonymWord;
    }
}
