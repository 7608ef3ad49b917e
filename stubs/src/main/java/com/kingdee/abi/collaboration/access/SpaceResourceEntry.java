// Stand-in for the BI engine's answer of a space id converter: the space an id lies in, or that
// the id names nothing.
package com.kingdee.abi.collaboration.access;

public final class SpaceResourceEntry {

    private final boolean exist;
    private final String spaceId;
    private final SpaceResourceEnum type;
    private final String id;

    private SpaceResourceEntry(boolean exist, String spaceId, SpaceResourceEnum type, String id) {
        this.exist = exist;
        this.spaceId = spaceId;
        this.type = type;
        this.id = id;
    }

    public static SpaceResourceEntry exist(String spaceId, SpaceResourceEnum type, String id) {
        return new SpaceResourceEntry(true, spaceId, type, id);
    }

    public static SpaceResourceEntry notExist(SpaceResourceEnum type, String id) {
        return new SpaceResourceEntry(false, null, type, id);
    }

    public boolean isExist() {
        return exist;
    }

    public String getSpaceId() {
        return spaceId;
    }

    public String getId() {
        return id;
    }
}
