/*
 * Describes one metric or dimension of a topic, with its kind held as text in type; UserTopicVO
 * keeps a list of these.
 */
package kd.bos.mservice.abi.ai.chat.model;

/**
 * 主题的指标或维度（type 为 METRIC / DIMENSION）
 */
public class MetricDimensionVO {

    private String key;
    private String name;
    private String desc;
    private String type;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
