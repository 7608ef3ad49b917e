/*
 * Streams a dataset through the engine's row pipeline. processDataSet first maps the root name of
 * each tree property to its children. For every row it then builds a TableRowObject from the
 * selected properties, lets the row processor change it, filters it and passes the remaining
 * output values to the callback. The dataset is closed however processing ends, and a callback
 * that refuses a row stops processing and leaves a warning for getWarningMsg.
 */
package kd.bos.mservice.abi.data.domain.dataset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.kingdee.abi.api.customtable.interfaces.IQingTableRowDataProcessor;
import com.kingdee.abi.api.customtable.model.ComplexFieldData;
import com.kingdee.abi.api.customtable.model.FieldData;
import com.kingdee.abi.api.customtable.model.TableRowObject;
import com.kingdee.abi.common.i18n.Messages;
import com.kingdee.abi.data.domain.source.dataset.IQingUniteDataSet;
import com.kingdee.abi.data.domain.source.dataset.IRowDataHandleCallBack;
import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.designtime.TreeProperty;
import com.kingdee.abi.data.model.runtime.IRuntimeFilter;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;
import com.kingdee.abi.data.model.runtime.RuntimeProperty;
import com.kingdee.abi.datasource.exception.DataSourcePersistenceException;

/**
 * 逐行处理数据集：行按运行时实体的选中属性组装(树形属性的子属性为内部字段)，经后处理器处理，
 * 再按非下推过滤条件筛选，保留的行按输出属性交给回调
 */
public class COSMICQingDataSetHandler {

    private final IQingTableRowDataProcessor rowDataProcessor;
    private final IRowDataHandleCallBack callBack;
    /**
     * Stays null unless the callback refused a row.
     */
    private String warningMsg;

    public COSMICQingDataSetHandler(IQingTableRowDataProcessor rowDataProcessor, IRowDataHandleCallBack callBack) {
        this.rowDataProcessor = rowDataProcessor;
        this.callBack = callBack;
    }

    public void processDataSet(RuntimeEntity runtimeEntity, IQingUniteDataSet dataSet)
            throws DataSourcePersistenceException, InterruptedException {
        Map<String, List<Property>> children = new HashMap<>();
        Set<String> innerNames = new HashSet<>();
        if (runtimeEntity.getOrinalEntity() instanceof Entity) {
            for (TreeProperty tree : ((Entity) runtimeEntity.getOrinalEntity()).getTreeNodeProperties()) {
                // A tree without children still marks its root as complex, with no inner fields.
                List<Property> list = tree.getChildren() == null ? new ArrayList<>() : tree.getChildren();
                children.put(tree.getRoot().getName(), list);
                // Child names are collected so they are skipped as top-level fields; they appear
                // only inside their root's complex field.
                list.forEach(p -> innerNames.add(p.getName()));
            }
        }
        List<String> columns = dataSet.getColumnNames();
        IRuntimeFilter filter = runtimeEntity.getUnPushdownableFilter();
        try {
            Object[] values;
            while ((values = dataSet.nextRow()) != null) {
                // Checked once per row, so a cancel takes effect before the next row is built;
                // finally still closes the dataset.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("data set processing interrupted");
                }
                TableRowObject row = new TableRowObject();
                for (RuntimeProperty property : runtimeEntity.getSelectedPriProperties()) {
                    if (innerNames.contains(property.getName())) {
                        continue;
                    }
                    // Columns are matched by associate name; a selected property whose associate
                    // name is not among the columns gets null.
                    int index = columns.indexOf(property.getAssociateName());
                    Object value = index < 0 ? null : values[index];
                    List<Property> inner = children.get(property.getName());
                    if (inner == null) {
                        row.addFieldData(new FieldData(property.getAssociateName(), property.getName(), value));
                        continue;
                    }
                    ComplexFieldData data = new ComplexFieldData(property.getAssociateName(), property.getName(), value);
                    // Inner fields start with null data; only processRow can give them values.
                    inner.forEach(p -> data.getInnerFieldDatas().add(new FieldData(p.getAssociateName(), p.getName(), null)));
                    row.addFieldData(data);
                }
                rowDataProcessor.processRow(row);
                // Output values are read after processRow, so the filter and the callback see its
                // changes; a field missing from the row gives null.
                List<RuntimeProperty> outputs = runtimeEntity.getOutputProperties();
                Map<String, Object> byName = new HashMap<>();
                Object[] output = new Object[outputs.size()];
                for (int i = 0; i < output.length; i++) {
                    FieldData data = row.getFieldData(outputs.get(i).getAssociateName());
                    output[i] = data == null ? null : data.getData();
                    // The filter works on property names, while the row is looked up by associate
                    // names.
                    byName.put(outputs.get(i).getName(), output[i]);
                }
                if (filter != null && !filter.accept(byName)) {
                    // A rejected row is marked deleted rather than dropped, so finish still runs
                    // on it.
                    row.setDeleted(true);
                }
                row.finish();
                // Rows deleted by the filter or by processRow never reach the callback; a handle
                // result of false ends the loop after the current row.
                if (!row.isDeleted() && !callBack.handle(output)) {
                    warningMsg = Messages.getMLS("previewPartialRows", "数据较多，仅显示部分行。", Messages.ProjectName.MSERVICE_ABI);
                    break;
                }
            }
        } finally {
            dataSet.close();
        }
    }

    public String getWarningMsg() {
        return warningMsg;
    }
}
