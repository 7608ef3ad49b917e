// Stand-in for the BI engine's SpaceAccessStrategy: the id converter of each space resource kind and
// the space permission provider, used by the space access deciders.
package com.kingdee.abi.collaboration.access;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

public final class SpaceAccessStrategy {

    public static final SpaceAccessStrategy INSTANCE = new SpaceAccessStrategy();

    private final Map<SpaceResourceEnum, ISpaceIdConverter> converters = new ConcurrentHashMap<>();
    private ISpacePermissionProvider spacePermissionProvider;

    private SpaceAccessStrategy() {
    }

    public SpaceAccessStrategy addIdConverter(SpaceResourceEnum kind, ISpaceIdConverter converter) {
        converters.put(kind, converter);
        return this;
    }

    public SpaceAccessStrategy setSpacePermissionProvider(ISpacePermissionProvider provider) {
        this.spacePermissionProvider = provider;
        return this;
    }

    public ISpacePermissionProvider getSpacePermissionProvider() {
        return spacePermissionProvider;
    }

    /** The space of an id of the given kind, through its registered converter. */
    public SpaceResourceEntry convert(SpaceResourceEnum kind, String id) throws AbstractIntegratedException, SQLException {
        return converters.get(kind).convert(id);
    }
}
