/*
 * One entry of MainWorkflow.tools, filled from JSON by WorkflowConfig; id is kept as text though
 * it holds a number, and code is the name a tool node refers to.
 */
package kd.bos.mservice.abi.ai.query.service.model;

/**
 * 预置 workflow 的工具：id（数字）、工具节点 tool_name 所指的 code 与工具自身的 workflow 内容。
 */
public class ToolConfig {

    private String id;
    private String code;
    private String content;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
