// Stand-in for the flow engine's YamlParser: reads a workflow written in YAML's flow (JSON) form.
package com.kingdee.abi.ai.flowengine.runtime;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

public final class YamlParser {

    private YamlParser() {
    }

    public static Map<String, Object> parseYaml(String content) {
        if (content == null || !content.trim().startsWith("{")) {
            throw new IllegalArgumentException("only the flow (JSON) form of YAML is read");
        }
        return JSONObject.parseObject(content);
    }
}
