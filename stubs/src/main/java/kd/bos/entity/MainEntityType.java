// Stand-in for the host platform's main entity type: a form's head table plus its entry tables.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

    private final Map<String, EntityType> allEntities = new LinkedHashMap<>();

    public MainEntityType(String name, String displayName) {
        super(name, displayName);
        allEntities.put(name, this);
    }

    public Map<String, EntityType> getAllEntities() {
        return allEntities;
    }

    public String getDBRouteKey() {
        return "sys";
    }

    /** A head column by name, an entry by key, or an entry column as "entry.column". */
    public IDataEntityProperty findProperty(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.indexOf('.');
        if (dot > 0 && allEntities.containsKey(name.substring(0, dot))) {
            return allEntities.get(name.substring(0, dot)).getProperties().get(name.substring(dot + 1));
        }
        if (!name.equals(getName()) && allEntities.containsKey(name)) {
            return new EntryProp(name);
        }
        return getProperties().get(name);
    }
}
