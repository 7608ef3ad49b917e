// Stand-in for the host platform's base-data child of a flex field: the flex property, the entity
// its values refer to and, once loaded, the referred row. A row whose "enable" column is "0" is
// not valid.
package kd.bos.entity.qing;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.flex.FlexProperty;

public class FlexBaseDataProp {

    private final FlexProperty flexProperty;
    private final BasedataEntityType entityType;
    private DynamicObject dynamicObject;

    public FlexBaseDataProp(FlexProperty flexProperty, BasedataEntityType entityType) {
        this.flexProperty = flexProperty;
        this.entityType = entityType;
    }

    public FlexProperty getFlexProperty() {
        return flexProperty;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }

    public void setDynamicObject(DynamicObject dynamicObject) {
        this.dynamicObject = dynamicObject;
    }

    public boolean checkValid() {
        return dynamicObject != null && !"0".equals(String.valueOf(dynamicObject.get("enable")));
    }

    public String getSupportedSubPropertysAsString() {
        return getSupportedSubPropertysAsString(false);
    }

    /** The referred entity's number and name columns, plus its key when asked for. */
    public String getSupportedSubPropertysAsString(boolean needPkProperty) {
        List<String> props = new ArrayList<>();
        if (needPkProperty) {
            props.add(getPrimaryKey());
        }
        for (String name : new String[]{"number", "name", "enable"}) {
            if (entityType.getProperties().containsKey(name)) {
                props.add(name);
            }
        }
        return String.join(",", props);
    }

    public String getPrimaryKey() {
        return entityType.getPrimaryKey();
    }

    public String getEntityName() {
        return entityType.getName();
    }
}
