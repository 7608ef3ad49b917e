// Stand-in for the BI engine's input stream over a stored file.
package com.kingdee.abi.filesystem.stream;

import java.io.FilterInputStream;
import java.io.InputStream;

public class ABIInputStream extends FilterInputStream {

    public ABIInputStream(InputStream in) {
        super(in);
    }
}
