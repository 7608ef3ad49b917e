// Stand-in for the host platform's built-in (AICC) large language model: an in-process model that
// answers from the prompt it is sent, at once or, as the platform does, on its own thread through the
// llmCallback of the service registered as ABIServiceImpl. It serves only a request that runs for a
// user, and refuses an empty prompt.
package kd.ai.aicc;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.DispatchServiceHelper;

public final class AiccLLMServiceHelper {

    private AiccLLMServiceHelper() {
    }

    public static String chat(String number, String model, int maxToken, String prompt) {
        if (RequestContext.get() == null || RequestContext.get().getCurrUserId() == 0L) {
            throw new IllegalStateException("LLM call without a user context");
        }
        if (prompt == null || prompt.trim().isEmpty()) {
            throw new IllegalArgumentException("LLM prompt is empty");
        }
        String text = prompt.trim();
        String answer = "关于「" + text + "」：问题共 " + text.codePointCount(0, text.length()) + " 个字，"
                + text.split("[\\s,，。？?]+").length + " 个词。";
        return answer.length() > maxToken ? answer.substring(0, maxToken) : answer;
    }

    /** Answers the request later, on its own thread, through ABIServiceImpl.llmCallback. */
    public static void asyncChat(String requestId, String number, String model, int maxToken, String prompt) {
        String answer = chat(number, model, maxToken, prompt);
        new Thread(() -> DispatchServiceHelper.invokeBOSService("bos", "ABIServiceImpl", "llmCallback",
                List.of(Map.of("requestId", requestId, "content", answer)))).start();
    }
}
