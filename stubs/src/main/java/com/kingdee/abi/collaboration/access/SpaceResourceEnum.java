// Stand-in for the BI engine's kinds of space-bound ids.
package com.kingdee.abi.collaboration.access;

public enum SpaceResourceEnum {
    SPACE, SUBJECT, RESOURCE, RESOURCE_DIRECTORY
}
