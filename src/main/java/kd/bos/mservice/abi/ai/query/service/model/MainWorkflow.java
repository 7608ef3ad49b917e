/*
 * Target of the JSON parse in WorkflowConfig: id, the YAML content and the tools list are filled
 * from the matching keys, and any key left out stays null.
 */
package kd.bos.mservice.abi.ai.query.service.model;

import java.util.List;

/**
 * 预置 main workflow：id、内容（YAML）与其工具。
 */
public class MainWorkflow {

    private String id;
    private String content;
    private List<ToolConfig> tools;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public List<ToolConfig> getTools() {
        return tools;
    }

    public void setTools(List<ToolConfig> tools) {
        this.tools = tools;
    }
}
