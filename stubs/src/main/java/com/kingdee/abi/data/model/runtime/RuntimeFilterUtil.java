// Stand-in for the BI engine's runtime filter helpers.
package com.kingdee.abi.data.model.runtime;

public final class RuntimeFilterUtil {

    private RuntimeFilterUtil() {
    }

    /** Filled by RuntimeEntity.initFilter: whether the filters can match no row at all. */
    public static class Prediction {

        private boolean alwaysFalse;

        public boolean isAlwaysFalse() {
            return alwaysFalse;
        }

        public void setAlwaysFalse(boolean alwaysFalse) {
            this.alwaysFalse = alwaysFalse;
        }
    }
}
