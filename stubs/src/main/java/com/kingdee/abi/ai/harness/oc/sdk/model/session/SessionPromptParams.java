// Stand-in for the OpenCode SDK's prompt parameters: the message parts, system prompt, directory
// and an optional model, built by its builder.
package com.kingdee.abi.ai.harness.oc.sdk.model.session;

import java.util.List;
import java.util.Map;

public class SessionPromptParams {

    private List<Map<String, Object>> parts;
    private String system;
    private String directory;
    private SessionPromptParamsModel model;

    public static Builder builder() {
        return new Builder();
    }

    public List<Map<String, Object>> getParts() {
        return parts;
    }

    public String getSystem() {
        return system;
    }

    public static class Builder {
        private final SessionPromptParams params = new SessionPromptParams();

        public Builder parts(List<Map<String, Object>> parts) {
            params.parts = parts;
            return this;
        }

        public Builder system(String system) {
            params.system = system;
            return this;
        }

        public Builder directory(String directory) {
            params.directory = directory;
            return this;
        }

        public Builder model(SessionPromptParamsModel model) {
            params.model = model;
            return this;
        }

        public SessionPromptParams build() {
            return params;
        }
    }

    public static class SessionPromptParamsModel {
        private String providerID;
        private String modelID;

        public static ModelBuilder builder() {
            return new ModelBuilder();
        }

        public static class ModelBuilder {
            private final SessionPromptParamsModel model = new SessionPromptParamsModel();

            public ModelBuilder providerID(String providerID) {
                model.providerID = providerID;
                return this;
            }

            public ModelBuilder modelID(String modelID) {
                model.modelID = modelID;
                return this;
            }

            public SessionPromptParamsModel build() {
                return model;
            }
        }
    }
}
