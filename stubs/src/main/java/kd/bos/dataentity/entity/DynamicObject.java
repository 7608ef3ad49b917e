// Stand-in for the host platform's DynamicObject: one entity row, its fields by name.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String property) {
        return values.get(property.toLowerCase());
    }

    public void set(String property, Object value) {
        values.put(property.toLowerCase(), value);
    }

    public String getString(String property) {
        Object value = get(property);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String property) {
        Object value = get(property);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public long getLong(String property) {
        Object value = get(property);
        return value == null ? 0L : value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
    }

    public boolean getBoolean(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
