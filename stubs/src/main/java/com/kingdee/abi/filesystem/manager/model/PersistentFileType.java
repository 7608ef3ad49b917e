// Stand-in for the BI engine's persistent file types (one folder each).
package com.kingdee.abi.filesystem.manager.model;

public enum PersistentFileType {
    AI_DASHBOARD
}
