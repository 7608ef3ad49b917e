// Stand-in for the host platform's DynamicObject: one loaded data row, property name to value.
package kd.bos.dataentity.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final Map<String, Object> values = new LinkedHashMap<>();
    private final String entityName;

    public DynamicObject() {
        this(null);
    }

    /** A row of the entity (table) of that name, as the ORM helpers load and save it. */
    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Object get(String name) {
        return values.get(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value instanceof Boolean ? (Boolean) value
                : value != null && ("1".equals(value.toString()) || Boolean.parseBoolean(value.toString()));
    }
}
