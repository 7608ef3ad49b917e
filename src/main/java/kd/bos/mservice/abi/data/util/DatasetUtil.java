/*
 * Merges rows of a DataSet so that each distinct combination of key field values becomes a single
 * row. The other fields keep their distinct non-null values joined with commas, in order of first
 * appearance. For example, with key id, the rows (1,a), (1,b), (1,a), (2,null) become (1,"a,b")
 * and (2,null). Groups come out in the order their first row was read.
 */
package kd.bos.mservice.abi.data.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

/**
 * DataSet工具
 */
public class DatasetUtil {

    /**
     * 多选基础资料：按主键合并多行，其余字段的值以逗号连接，保证一条记录一行
     */
    public static DataSet reduceMultiBasedata(DataSet dataSet, String[] keyFields) {
        String[] names = dataSet.getRowMeta().getFieldNames();
        List<String> keys = Arrays.asList(keyFields);
        // Keyed by a list of key values, so equal key tuples share a group. Each group holds one
        // ordered set per column.
        Map<List<Object>, List<Set<String>>> groups = new LinkedHashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            List<Object> key = new ArrayList<>();
            for (String keyField : keyFields) {
                key.add(row.get(keyField));
            }
            List<Set<String>> values = groups.computeIfAbsent(key, k -> {
                List<Set<String>> list = new ArrayList<>();
                for (int i = 0; i < names.length; i++) {
                    list.add(new LinkedHashSet<>());
                }
                return list;
            });
            for (int i = 0; i < names.length; i++) {
                // Key columns and null values are not gathered; the set drops repeated values.
                if (!keys.contains(names[i]) && row.get(i) != null) {
                    values.get(i).add(String.valueOf(row.get(i)));
                }
            }
        }
        // The input DataSet is used up and closed here, so callers must not read it afterwards.
        dataSet.close();
        List<Object[]> rows = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Set<String>>> group : groups.entrySet()) {
            Object[] row = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                int k = keys.indexOf(names[i]);
                // A key column takes its group key value. Any other column takes its joined
                // values, or null when none were gathered.
                row[i] = k >= 0 ? group.getKey().get(k)
                        : group.getValue().get(i).isEmpty() ? null : String.join(",", group.getValue().get(i));
            }
            rows.add(row);
        }
        return new DataSet(names, rows);
    }
}
