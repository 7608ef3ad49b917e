// Stand-in for the BI engine's write callback: writes a file's content to the stream it is given.
package com.kingdee.abi.filesystem.manager.api;

import java.io.IOException;
import java.io.OutputStream;

public interface IWriteCall {

    void call(OutputStream os) throws IOException;
}
