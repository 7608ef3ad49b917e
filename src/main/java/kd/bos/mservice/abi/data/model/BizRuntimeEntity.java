/*
 * Runtime entity for a business entity. After the base init it reads the ErpCloudEntityExtension,
 * if one is attached. It then registers an ErpRuntimeFlexField for each flex field whose key is a
 * selected primary property.
 */
package kd.bos.mservice.abi.data.model;

import java.util.Set;

import com.kingdee.abi.common.context.UserContext;
import com.kingdee.abi.data.model.designtime.AbstractEntity;
import com.kingdee.abi.data.model.designtime.AbstractSource;
import com.kingdee.abi.data.model.designtime.Property;
import com.kingdee.abi.data.model.runtime.RuntimeEntity;

import kd.bos.entity.qing.FlexField;
import kd.bos.mservice.abi.data.flexfield.ErpRuntimeFlexField;

/**
 * 业务实体运行时实体：初始化时按实体扩展登记已选中的弹性域
 */
public class BizRuntimeEntity extends RuntimeEntity {

    private String rootEntityAssociateName;

    public BizRuntimeEntity(AbstractEntity entity, Set<String> whiteProperties, AbstractSource source,
            UserContext userContext, String ownerId) {
        super(entity, whiteProperties, source, userContext, ownerId);
    }

    @Override
    public void init(Object option) {
        // The extension and the selected property map are read only after the base init has run.
        super.init(option);
        ErpCloudEntityExtension extension = (ErpCloudEntityExtension) getExtension(ErpCloudEntityExtension.class);
        // An entity without this extension registers no flex fields.
        if (extension == null) {
            return;
        }
        for (FlexField flexField : extension.getFlexFieldList()) {
            Property root = (Property) flexField.getCustomInfo("qingProperty");
            // The name of the Property stored under custom info "qingProperty" is used when
            // present; otherwise the flex field's own key is used.
            String fieldKey = root == null ? flexField.getKey() : root.getName();
            // Flex fields that are not among the selected primary properties are skipped, so the
            // flex map holds only selected ones.
            if (getSelectedPriPropertyMap().containsKey(fieldKey)) {
                getFlexFieldMap().put(fieldKey, new ErpRuntimeFlexField(flexField, fieldKey));
            }
        }
    }

    public void setRootEntityAssociateName(String rootEntityAssociateName) {
        this.rootEntityAssociateName = rootEntityAssociateName;
    }
}
