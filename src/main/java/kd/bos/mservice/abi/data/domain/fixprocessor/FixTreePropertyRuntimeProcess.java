/*
 * Drops tree-node properties, such as flex fields and complex fields, whose root property no
 * longer belongs to the entity. A root is kept only if its associate name matches one of the
 * entity's current properties.
 */
package kd.bos.mservice.abi.data.domain.fixprocessor;

import java.util.HashSet;
import java.util.Set;

import com.kingdee.abi.data.model.designtime.Entity;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.runtime.process.ITreePropertyProcessor;

/**
 * 运行时修复树形属性(弹性域、复合字段)：根属性已不在实体中的树形属性去掉
 */
public class FixTreePropertyRuntimeProcess implements ITreePropertyProcessor {

    @Override
    public void process(Entity entity) {
        // Associate names of the entity's current properties; a tree node survives only if its
        // root's associate name is in this set.
        Set<String> names = new HashSet<>();
        for (Property property : entity.getProperties()) {
            names.add(property.getAssociateName());
        }
        entity.getTreeNodeProperties().removeIf(tree -> !names.contains(tree.getRoot().getAssociateName()));
    }
}
