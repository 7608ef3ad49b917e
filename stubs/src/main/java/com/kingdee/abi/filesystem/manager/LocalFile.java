// Stand-in for the BI engine's file implementation: one file in the FileFactory folder.
package com.kingdee.abi.filesystem.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileWriter;
import com.kingdee.abi.filesystem.manager.api.IWriteCall;
import com.kingdee.abi.filesystem.stream.ABIInputStream;

final class LocalFile implements IFile {

    private final File file;

    LocalFile(File file) {
        this.file = file;
    }

    @Override
    public String getName() {
        return file.getName();
    }

    @Override
    public boolean exists() {
        return file.isFile();
    }

    @Override
    public boolean delete() {
        return file.delete();
    }

    @Override
    public ABIInputStream getInputStream() throws IOException {
        return new ABIInputStream(new FileInputStream(file));
    }

    /** Writes through the call; {@code overwrite} false appends to what is there. */
    @Override
    public void write(IWriteCall call, boolean overwrite) throws IOException {
        try (OutputStream os = new FileOutputStream(file, !overwrite)) {
            call.call(os);
        }
    }

    @Override
    public IFileWriter createWriter() throws IOException {
        final OutputStream os = new FileOutputStream(file);
        return new IFileWriter() {
            @Override
            public OutputStream getOutputStream() {
                return os;
            }

            @Override
            public void close(Exception error) throws IOException {
                os.close();
                if (error != null) {
                    delete();
                }
            }
        };
    }
}
