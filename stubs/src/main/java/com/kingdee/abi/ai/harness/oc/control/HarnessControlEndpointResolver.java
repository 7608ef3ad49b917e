// Stand-in for the BI engine's control endpoint resolver: the control endpoint beside an OpenCode
// endpoint; IllegalArgumentException when there is no OpenCode endpoint.
package com.kingdee.abi.ai.harness.oc.control;

public class HarnessControlEndpointResolver {

    public String resolve(String openCodeEndpoint) {
        if (openCodeEndpoint == null || openCodeEndpoint.trim().isEmpty()) {
            throw new IllegalArgumentException("no OpenCode endpoint to derive the control endpoint from");
        }
        String base = openCodeEndpoint.trim();
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + "/harness/control";
    }
}
