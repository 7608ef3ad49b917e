// Stand-in for the BI engine's result of a harness control command.
package com.kingdee.abi.ai.harness.oc.control;

public class HarnessOperationResult {

    private final boolean completed;
    private final String message;
    private final HarnessServerStatus status;

    private HarnessOperationResult(boolean completed, String message, HarnessServerStatus status) {
        this.completed = completed;
        this.message = message;
        this.status = status;
    }

    public static HarnessOperationResult completed(String message, HarnessServerStatus status) {
        return new HarnessOperationResult(true, message, status);
    }

    public static HarnessOperationResult failed(String message, HarnessServerStatus status) {
        return new HarnessOperationResult(false, message, status);
    }

    public boolean isCompleted() {
        return completed;
    }

    public String getMessage() {
        return message;
    }

    public HarnessServerStatus getStatus() {
        return status;
    }
}
