/*
 * Describes one topic a user can chat with, together with its suggested questions, its metrics and
 * dimensions, and a plain list of metric names. Every field is set and read through plain
 * accessors with no checks, and any of them may be null until set.
 */
package kd.bos.mservice.abi.ai.chat.model;

import java.util.Date;
import java.util.List;

/**
 * 对话可用的主题（智能体）
 */
public class UserTopicVO {

    private String id;
    private String name;
    private String desc;
    /**
     * java.util.Date is mutable, and this reference is stored and returned as it is.
     */
    private Date updateTime;
    private String number;
    private String type;
    private String aggDateType;
    /**
     * A Boolean rather than a boolean, so an unset status reads as null and unboxing it throws
     * NullPointerException.
     */
    private Boolean initStatus;
    private String inputTips;
    private String picture;
    private String themeColor;
    /**
     * The list keeps its own order; the seq inside each QuestionVO is a separate value, and
     * nothing here sorts by it.
     */
    private List<QuestionVO> questions;
    private List<MetricDimensionVO> metricDimensions;
    /**
     * Kept apart from metricDimensions; nothing here keeps the two lists in step.
     */
    private List<String> metricNames;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAggDateType() {
        return aggDateType;
    }

    public void setAggDateType(String aggDateType) {
        this.aggDateType = aggDateType;
    }

    public Boolean getInitStatus() {
        return initStatus;
    }

    public void setInitStatus(Boolean initStatus) {
        this.initStatus = initStatus;
    }

    public String getInputTips() {
        return inputTips;
    }

    public void setInputTips(String inputTips) {
        this.inputTips = inputTips;
    }

    public String getPicture() {
        return picture;
    }

    public void setPicture(String picture) {
        this.picture = picture;
    }

    public String getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(String themeColor) {
        this.themeColor = themeColor;
    }

    public List<QuestionVO> getQuestions() {
        return questions;
    }

    public void setQuestions(List<QuestionVO> questions) {
        this.questions = questions;
    }

    public List<MetricDimensionVO> getMetricDimensions() {
        return metricDimensions;
    }

    public void setMetricDimensions(List<MetricDimensionVO> metricDimensions) {
        this.metricDimensions = metricDimensions;
    }

    public List<String> getMetricNames() {
        return metricNames;
    }

    public void setMetricNames(List<String> metricNames) {
        this.metricNames = metricNames;
    }
}
