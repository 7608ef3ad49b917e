// Stand-in for the host platform's SerializationUtils: JSON text to an object.
package kd.bos.dataentity.serialization;

import com.kingdee.abi.util.JsonUtil;

public final class SerializationUtils {

    private SerializationUtils() {
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JsonUtil.decodeFromString(json, type);
    }
}
