// Stand-in for the host platform's EntityTypeUtil: the entities, analysis fields and filter fields
// of a form, derived from its tables (see EntityMetadataCache). A head column is named "column",
// an entry column "entry.column"; a base-data column gives its id field "column" and, when the
// referred entity has a name, "column.name".
package kd.bos.entity;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.qing.AnalysisField;

public class EntityTypeUtil {

    private static final EntityTypeUtil INSTANCE = new EntityTypeUtil();

    public static EntityTypeUtil getInstance() {
        return INSTANCE;
    }

    public static List<EntryEntityDto> getEntryEntitiesForForQing(EntityType type) {
        List<EntryEntityDto> result = new ArrayList<>();
        for (EntityType entity : ((MainEntityType) type).getAllEntities().values()) {
            String pk = entity.getPrimaryKey() == null ? null : entity.getName() + "." + entity.getPrimaryKey();
            result.add(new EntryEntityDto(entity.getName(), entity.getParentKey(), entity.getDisplayName(), pk));
        }
        return result;
    }

    public List<AnalysisField> getAnalysisField(IDataEntityType dataEntityType) {
        MainEntityType main = (MainEntityType) dataEntityType;
        List<AnalysisField> fields = new ArrayList<>();
        for (EntityType entity : main.getAllEntities().values()) {
            String prefix = entity == main ? "" : entity.getName() + ".";
            for (IDataEntityProperty property : entity.getProperties().values()) {
                FieldProp prop = (FieldProp) property;
                fields.add(new AnalysisField(prefix + prop.getName(), entity.getName(), prop, prop, null,
                        prop.getDisplayName(), prop.getDbType()));
                if (prop instanceof BasedataProp) {
                    String ref = ((BasedataProp) prop).getBaseEntityId();
                    MainEntityType refType = EntityMetadataCache.getDataEntityType(ref);
                    IDataEntityProperty name = refType == null ? null : refType.getProperties().get("name");
                    if (name != null) {
                        fields.add(new AnalysisField(prefix + prop.getName() + ".name", entity.getName(), prop, name,
                                ref, prop.getDisplayName() + "." + ((FieldProp) name).getDisplayName(), Types.VARCHAR));
                    }
                }
            }
        }
        return fields;
    }

    public List<FilterField> getFilterFields(MainEntityType type) {
        return new ArrayList<>(getAnalysisField(type));
    }
}
