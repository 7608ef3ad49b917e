// Stand-in for the OpenCode SDK's question reply: the answers (one list per question) and directory.
package com.kingdee.abi.ai.harness.oc.sdk.model.question;

import java.util.List;

public class QuestionReplyParams {

    private List<List<String>> answers;
    private String directory;

    public static Builder builder() {
        return new Builder();
    }

    public List<List<String>> getAnswers() {
        return answers;
    }

    public static class Builder {
        private final QuestionReplyParams params = new QuestionReplyParams();

        public Builder answers(List<List<String>> answers) {
            params.answers = answers;
            return this;
        }

        public Builder directory(String directory) {
            params.directory = directory;
            return this;
        }

        public QuestionReplyParams build() {
            return params;
        }
    }
}
