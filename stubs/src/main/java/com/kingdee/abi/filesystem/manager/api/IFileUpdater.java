// Stand-in for the BI engine's file updater: existence and deletion of a stored file.
package com.kingdee.abi.filesystem.manager.api;

public interface IFileUpdater {

    boolean exists();

    boolean delete();
}
