// Stand-in for the host platform's base-data entity type: an entity whose table has a "name"
// column, which references to it display.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String displayName) {
        super(name, displayName);
    }
}
