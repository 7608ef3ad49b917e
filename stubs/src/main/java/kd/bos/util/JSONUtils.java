// Stand-in for the host platform's JSONUtils: JSON text to a typed object (jackson).
package kd.bos.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public final class JSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JSONUtils() {
    }

    public static Object cast(String json, Class<?> type, Class<?>[] parameterTypes) throws IOException {
        return MAPPER.readValue(json, MAPPER.getTypeFactory().constructParametricType(type, parameterTypes));
    }
}
