// Stand-in for the host platform's field handle: a property backed by a database column.
package kd.bos.entity.property;

public interface IFieldHandle {

    boolean isSupportQingAnalysis();

    int getDbType();
}
