// Stand-in for the BI engine's file-system manager: files kept in a folder under java.io.tmpdir,
// named by the system property abi.file.dir (default "abi-files"), one sub-folder per file type.
package com.kingdee.abi.filesystem.manager;

import java.io.File;
import java.util.UUID;

import com.kingdee.abi.filesystem.manager.api.IFile;
import com.kingdee.abi.filesystem.manager.api.IFileVisitor;
import com.kingdee.abi.filesystem.manager.model.PersistentFileType;
import com.kingdee.abi.filesystem.manager.model.TempFileType;

public final class FileFactory {

    private FileFactory() {
    }

    static File folder(String kind, Enum<?> type) {
        File dir = new File(new File(System.getProperty("java.io.tmpdir"),
                System.getProperty("abi.file.dir", "abi-files")), kind + File.separator + type.name());
        dir.mkdirs();
        return dir;
    }

    public static IFileVisitor newFileVisitor(PersistentFileType type, String name) {
        return new LocalFile(new File(folder("persistent", type), name));
    }

    public static PersistentFile newPersistentFile(PersistentFileType type) {
        return new PersistentFile(folder("persistent", type));
    }

    public static IFile newTempFile(TempFileType type) {
        return new LocalFile(new File(folder("temp", type), UUID.randomUUID().toString()));
    }

    public static void clearFile(IFile file) {
        if (file != null) {
            file.delete();
        }
    }

    /** The persistent files of one type. */
    public static final class PersistentFile {

        private final File dir;

        PersistentFile(File dir) {
            this.dir = dir;
        }

        public IFile findFile(PersistentFileType type, String name) {
            return new LocalFile(new File(dir, name));
        }
    }
}
