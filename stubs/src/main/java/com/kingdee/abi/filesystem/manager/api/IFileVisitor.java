// Stand-in for the BI engine's file visitor: existence and reading of a stored file.
package com.kingdee.abi.filesystem.manager.api;

import java.io.IOException;

import com.kingdee.abi.filesystem.stream.ABIInputStream;

public interface IFileVisitor {

    boolean exists();

    ABIInputStream getInputStream() throws IOException;
}
