// Stand-in for the BI engine's resource content operator type, one per resource type.
package com.kingdee.abi.resource.operator;

public interface IResourceContentOperator {
}
