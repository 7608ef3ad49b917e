// Stand-in for the flow engine's LLM node base: fills the node's prompt template from the run's
// variables ({{sys.x}}, {{inputs.x}}) and asks the model of its llm_config through chat.
package com.kingdee.abi.ai.flowengine.nodes;

import com.kingdee.abi.ai.flowengine.api.LLMConfig;
import com.kingdee.abi.ai.flowengine.api.RequestContext;

import java.util.Map;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LLMNode {

    private static final Pattern VARIABLE = Pattern.compile("\\{\\{\\s*(sys|inputs)\\.([\\w.]+)\\s*}}");

    public String run(RequestContext context, Map<String, Object> data, Consumer<String> onChunk) throws Exception {
        LLMConfig config = context.getLlmConfigMap().get(String.valueOf(data.get("llm_config")));
        if (config == null) {
            throw new IllegalStateException("no LLM config named " + data.get("llm_config"));
        }
        Object template = data.getOrDefault("prompt", "{{sys.query}}");
        Matcher matcher = VARIABLE.matcher(String.valueOf(template));
        StringBuilder prompt = new StringBuilder();
        while (matcher.find()) {
            Map<String, Object> scope = "sys".equals(matcher.group(1)) ? context.getSystemVariables() : context.getInputs();
            Object value = scope.get(matcher.group(2));
            matcher.appendReplacement(prompt, Matcher.quoteReplacement(value == null ? "" : String.valueOf(value)));
        }
        matcher.appendTail(prompt);
        return chat(context, config, prompt.toString().trim(), onChunk);
    }

    protected abstract String chat(RequestContext context, LLMConfig config, String prompt, Consumer<String> onChunk)
            throws Exception;
}
