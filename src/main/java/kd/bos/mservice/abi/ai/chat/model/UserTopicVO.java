package kd.bos.mservice.abi.ai.chat.model;

/**
 * 对话可用的主题（智能体）
 */
public class UserTopicVO {

    private String id;
    private String name;
    private String desc;
    private java.util.Date updateTime;
    private String number;
    private String type;
    private String aggDateType;
    private Boolean initStatus;
    private String inputTips;
    private String picture;
    private String themeColor;
    private java.util.List<QuestionVO> questions;
    private java.util.List<MetricDimensionVO> metricDimensions;
    private java.util.List<String> metricNames;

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

    public java.util.Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(java.util.Date updateTime) {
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

    public java.util.List<QuestionVO> getQuestions() {
        return questions;
    }

    public void setQuestions(java.util.List<QuestionVO> questions) {
        this.questions = questions;
    }

    public java.util.List<MetricDimensionVO> getMetricDimensions() {
        return metricDimensions;
    }

    public void setMetricDimensions(java.util.List<MetricDimensionVO> metricDimensions) {
        this.metricDimensions = metricDimensions;
    }

    public java.util.List<String> getMetricNames() {
        return metricNames;
    }

    public void setMetricNames(java.util.List<String> metricNames) {
        this.metricNames = metricNames;
    }
}
