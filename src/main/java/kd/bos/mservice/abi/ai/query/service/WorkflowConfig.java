/*
 * Lazily loads the preset main workflow into a singleton and hands out the cached object.
 */
package kd.bos.mservice.abi.ai.query.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.abi.ai.query.service.model.MainWorkflow;

/**
 * 预置 workflow 配置：首次使用时从 classpath 的 ai/query/main-workflow.json 读取并缓存，
 * 文件为 {id, content(YAML), tools[{id, code, content}]}；读不到时为 null。
 */
public final class WorkflowConfig {

    private static final Log log = LogFactory.getLog(WorkflowConfig.class);
    private static final String RESOURCE = "/ai/query/main-workflow.json";
    private static final WorkflowConfig INSTANCE = new WorkflowConfig();

    /**
     * volatile, so an object set by one thread is fully visible to the others.
     */
    private volatile MainWorkflow mainWorkflow;

    private WorkflowConfig() {
    }

    public static WorkflowConfig getInstance() {
        return INSTANCE;
    }

    /**
     * There is no lock, so concurrent first calls may each parse the file and the last assignment
     * wins; while the resource is missing or unreadable, every call tries again and returns null.
     */
    public MainWorkflow getMainWorkflow() {
        if (mainWorkflow == null) {
            try (InputStream in = WorkflowConfig.class.getResourceAsStream(RESOURCE)) {
                if (in != null) {
                    mainWorkflow = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), MainWorkflow.class);
                }
            } catch (IOException | RuntimeException e) {
                log.error("load main workflow failed", e);
            }
        }
        return mainWorkflow;
    }
}
