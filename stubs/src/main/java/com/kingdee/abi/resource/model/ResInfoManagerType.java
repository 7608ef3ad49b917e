// Stand-in for the BI engine's resource-info manager types.
package com.kingdee.abi.resource.model;

public enum ResInfoManagerType {
    IMAGE_LIBRARY
}
