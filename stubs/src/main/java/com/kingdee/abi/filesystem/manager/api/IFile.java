// Stand-in for the BI engine's file: readable, updatable and writable.
package com.kingdee.abi.filesystem.manager.api;

import java.io.IOException;

public interface IFile extends IFileUpdater, IFileVisitor {

    String getName();

    void write(IWriteCall call, boolean overwrite) throws IOException;

    IFileWriter createWriter() throws IOException;
}
