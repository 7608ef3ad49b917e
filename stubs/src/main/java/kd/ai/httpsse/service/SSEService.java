// Stand-in for the host platform's SSE service contract: the platform's SSE endpoint makes the
// registered service class and calls service(params, output); each put is one event to the browser.
package kd.ai.httpsse.service;

public interface SSEService {

    /** The browser side of one SSE stream. */
    interface Output {
        /** Sends one event; throws an unchecked exception once the browser has gone. */
        void put(String data);

        void finish();
    }

    void service(String params, Output output);
}
