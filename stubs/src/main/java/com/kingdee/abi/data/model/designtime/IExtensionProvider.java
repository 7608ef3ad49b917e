// Stand-in for the BI engine's entity extension provider: hands out an entity's side data by type.
package com.kingdee.abi.data.model.designtime;

public interface IExtensionProvider {

    Object getExtension(Class<?> type);
}
