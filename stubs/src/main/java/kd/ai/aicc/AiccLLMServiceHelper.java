// Stand-in for the host platform's built-in (AICC) large language model: an in-process model that
// answers from the prompt it is sent, streamed in pieces. It serves only a request that runs for a
// user, and refuses an empty prompt.
package kd.ai.aicc;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;

public final class AiccLLMServiceHelper {

    private static final int PIECE = 8;

    private AiccLLMServiceHelper() {
    }

    public static String chat(String number, String model, int maxToken, String prompt, Consumer<String> onChunk) {
        if (RequestContext.get() == null || RequestContext.get().getCurrUserId() == 0L) {
            throw new IllegalStateException("LLM call without a user context");
        }
        if (prompt == null || prompt.trim().isEmpty()) {
            throw new IllegalArgumentException("LLM prompt is empty");
        }
        String text = prompt.trim();
        String answer = "关于「" + text + "」：问题共 " + text.codePointCount(0, text.length()) + " 个字，"
                + text.split("[\\s,，。？?]+").length + " 个词。";
        if (answer.length() > maxToken) {
            answer = answer.substring(0, maxToken);
        }
        for (int i = 0; i < answer.length(); i += PIECE) {
            onChunk.accept(answer.substring(i, Math.min(answer.length(), i + PIECE)));
        }
        return answer;
    }
}
