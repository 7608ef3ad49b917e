/*
 * Holds one flex field selected in a runtime entity, together with the property name it is
 * registered under. It also keeps two mutable sets: base-data values found invalid, and
 * sub-property names that had values during extraction.
 */
package kd.bos.mservice.abi.data.flexfield;

import java.util.HashSet;
import java.util.Set;

import com.kingdee.abi.data.model.runtime.flexfield.IRuntimeFlexField;

import kd.bos.entity.qing.FlexField;

/**
 * 运行时弹性域：字段、其在运行时实体中的属性名、失效的基础资料值及取数中出现过值的子属性
 */
public class ErpRuntimeFlexField implements IRuntimeFlexField {

    private final FlexField flexField;
    private final String fieldKey;
    /**
     * Starts empty. The getter returns this very set, so callers fill it in place.
     */
    private final Set<String> invalidBaseFlex = new HashSet<>();
    /**
     * Also returned live by its getter for callers to add to; it is never replaced.
     */
    private final Set<String> allVisibleFlexRefPropNames = new HashSet<>();

    public ErpRuntimeFlexField(FlexField flexField, String fieldKey) {
        this.flexField = flexField;
        this.fieldKey = fieldKey;
    }

    public FlexField getFlexField() {
        return flexField;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public Set<String> getInvalidBaseFlex() {
        return invalidBaseFlex;
    }

    public Set<String> getAllVisibleFlexRefPropNames() {
        return allVisibleFlexRefPropNames;
    }
}
