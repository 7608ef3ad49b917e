// Stand-in for the BI engine's space id converter: finds the space an id of some kind lies in.
package com.kingdee.abi.collaboration.access;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.kingdee.abi.common.exception.AbstractIntegratedException;

public interface ISpaceIdConverter {

    SpaceResourceEntry convert(String id) throws AbstractIntegratedException, SQLException;

    List<SpaceResourceEntry> convert(List<String> ids) throws AbstractIntegratedException, SQLException;

    /** For space ids: a space is its own space. */
    class NoOpSpaceIdConverter implements ISpaceIdConverter {

        @Override
        public SpaceResourceEntry convert(String id) {
            return SpaceResourceEntry.exist(id, SpaceResourceEnum.SPACE, id);
        }

        @Override
        public List<SpaceResourceEntry> convert(List<String> ids) {
            List<SpaceResourceEntry> entries = new ArrayList<>();
            ids.forEach(id -> entries.add(convert(id)));
            return entries;
        }
    }
}
