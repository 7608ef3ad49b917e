// Stand-in for the BI engine's PermissionProviderInitializer: holds the runtime permission provider
// that the engine asks for an entity's row and column permissions.
package com.kingdee.abi.table.permission;

import com.kingdee.abi.table.permission.spi.IEntityRuntimePermissionProvider;

public final class PermissionProviderInitializer {

    private static IEntityRuntimePermissionProvider provider;

    private PermissionProviderInitializer() {
    }

    public static void register(IEntityRuntimePermissionProvider permissionProvider) {
        provider = permissionProvider;
    }

    public static IEntityRuntimePermissionProvider getProvider() {
        return provider;
    }
}
