// Stand-in for the BI engine's box: sources, entities and relations of one data model.
package com.kingdee.abi.data.model.designtime;

import java.util.List;

public class Box {

    private List<AbstractSource> sources;
    private List<AbstractEntity> entities;
    private List<Relation> relations;

    public List<AbstractSource> getSources() {
        return sources;
    }

    public void setSources(List<AbstractSource> sources) {
        this.sources = sources;
    }

    public List<AbstractEntity> getEntities() {
        return entities;
    }

    public void setEntities(List<AbstractEntity> entities) {
        this.entities = entities;
    }

    public List<Relation> getRelations() {
        return relations;
    }

    public void setRelations(List<Relation> relations) {
        this.relations = relations;
    }
}
