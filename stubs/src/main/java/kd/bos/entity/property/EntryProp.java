// Stand-in for the host platform's entry property: the collection of an entry entity's rows.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;

public class EntryProp implements ICollectionProperty {

    private final String name;

    public EntryProp(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
