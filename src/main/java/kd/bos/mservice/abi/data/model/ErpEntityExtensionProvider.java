/*
 * Hands out one ErpCloudEntityExtension to anyone asking for its type or a supertype of it.
 */
package kd.bos.mservice.abi.data.model;

import com.kingdee.abi.data.model.designtime.IExtensionProvider;

/**
 * 为实体提供ErpCloudEntityExtension
 */
public class ErpEntityExtensionProvider implements IExtensionProvider {

    private final ErpCloudEntityExtension extension;

    public ErpEntityExtensionProvider(ErpCloudEntityExtension extension) {
        this.extension = extension;
    }

    @Override
    public Object getExtension(Class<?> type) {
        // A null extension, or a type it is not an instance of, gives null.
        return type.isInstance(extension) ? extension : null;
    }
}
