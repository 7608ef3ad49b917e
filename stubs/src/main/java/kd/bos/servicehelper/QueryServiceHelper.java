// Stand-in for the host platform's QueryServiceHelper: reads fields of an entity's rows through the
// ORM stand-in.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DataSet dataSet = new ORMImpl().queryDataSet(null, entityName, selectFields, filters, null, -1);
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<DynamicObject> rows = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            DynamicObject object = new DynamicObject(entityName);
            for (String name : names) {
                object.set(name, row.get(name));
            }
            rows.add(object);
        }
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null, rows);
    }
}
