// Stand-in for the BI engine's temporary file types (one folder each).
package com.kingdee.abi.filesystem.manager.model;

public enum TempFileType {
    EXPORT
}
