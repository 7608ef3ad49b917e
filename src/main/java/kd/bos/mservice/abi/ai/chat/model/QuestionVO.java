/*
 * One suggested question of a topic with its ordering number; seq is an Integer, so it may be
 * null.
 */
package kd.bos.mservice.abi.ai.chat.model;

/**
 * 主题的推荐问题：问题与顺序
 */
public class QuestionVO {

    private String question;
    private Integer seq;

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public Integer getSeq() {
        return seq;
    }

    public void setSeq(Integer seq) {
        this.seq = seq;
    }
}
