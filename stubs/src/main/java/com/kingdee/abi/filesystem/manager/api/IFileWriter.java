// Stand-in for the BI engine's file writer: a stream into the file; closing with an error drops the file.
package com.kingdee.abi.filesystem.manager.api;

import java.io.IOException;
import java.io.OutputStream;

public interface IFileWriter {

    OutputStream getOutputStream();

    void close(Exception error) throws IOException;
}
