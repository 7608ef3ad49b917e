// Stand-in for the host platform's analysis metadata of a form: its entities and columns.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

public class QingMeta {

    private final List<Field> columns = new ArrayList<>();
    private final List<EntryEntity> entryEntities = new ArrayList<>();

    public List<Field> getColumns() {
        return columns;
    }

    public List<EntryEntity> getEntryEntities() {
        return entryEntities;
    }

    public void addColumn(Field field) {
        columns.add(field);
    }

    public void addEntryEntity(EntryEntity entryEntity) {
        entryEntities.add(entryEntity);
    }
}
