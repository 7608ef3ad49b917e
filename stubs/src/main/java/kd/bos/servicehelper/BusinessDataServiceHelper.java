// Stand-in for the host platform's BusinessDataServiceHelper: loads rows of an entity (through the
// ORM stand-in), keyed by primary key.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        String pk = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey();
        DataSet dataSet = new ORMImpl().queryDataSet(null, entityName, pk + "," + selectProperties, filters, null, -1);
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        String[] names = dataSet.getRowMeta().getFieldNames();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject();
            for (String name : names) {
                object.set(name, row.get(name));
            }
            result.put(row.get(0), object);
        }
        return result;
    }

    /** The first row of the entity that the filters select (all its fields), or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        DataSet dataSet = new ORMImpl().queryDataSet(null, entityName, "", filters, null, 1);
        if (!dataSet.hasNext()) {
            return null;
        }
        Row row = dataSet.next();
        DynamicObject object = new DynamicObject(entityName);
        for (String name : dataSet.getRowMeta().getFieldNames()) {
            object.set(name, row.get(name));
        }
        return object;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }
}
