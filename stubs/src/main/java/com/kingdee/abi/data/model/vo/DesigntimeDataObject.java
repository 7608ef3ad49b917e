// Stand-in for the BI engine's design-time data object: the entities and relations a source
// offers for one node.
package com.kingdee.abi.data.model.vo;

import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.Relation;

public class DesigntimeDataObject {

    private String name;
    private List<Entity> entities = new ArrayList<>();
    private List<Relation> relations = new ArrayList<>();

    public String getName() {
        return name;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public void setEntity(Entity entity) {
        entities = new ArrayList<>();
        entities.add(entity);
    }

    public void addEntity(Entity entity) {
        entities.add(entity);
    }

    public Entity getEntityByAssosiateName(String associateName) {
        for (Entity entity : entities) {
            if (entity.getAssociateName() != null && entity.getAssociateName().equals(associateName)) {
                return entity;
            }
        }
        return null;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }
}
