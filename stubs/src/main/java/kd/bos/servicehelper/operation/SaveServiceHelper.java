// Stand-in for the host platform's SaveServiceHelper: writes rows of an entity (its table, keyed by
// column id) to the database.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    private static String column(String name) {
        if (!name.matches("\\w+")) {
            throw new IllegalArgumentException("bad field: " + name);
        }
        return "\"" + name.toLowerCase() + "\"";
    }

    public static void update(DynamicObject object) {
        StringBuilder set = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : object.getValues().entrySet()) {
            if (!"id".equals(entry.getKey())) {
                set.append(set.length() > 0 ? ", " : "").append(column(entry.getKey())).append(" = ?");
                params.add(entry.getValue());
            }
        }
        params.add(object.get("id"));
        DB.update(DBRoute.base, "UPDATE " + column(object.getEntityName()) + " SET " + set + " WHERE id = ?", params.toArray());
    }

    /**
     * No primary keys are assigned in this stub: each object must already carry its id, since the
     * MERGE is keyed on id, unlike the platform's save, which gives new objects their keys.
     */
    public static Object[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            List<String> columns = new ArrayList<>();
            for (String name : object.getValues().keySet()) {
                columns.add(column(name));
            }
            DB.update(DBRoute.base, "MERGE INTO " + column(object.getEntityName()) + " (" + String.join(", ", columns)
                    + ") KEY (id) VALUES (" + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")",
                    object.getValues().values().toArray());
        }
        return objects;
    }
}
