/*
 * Deletes a directory tree depth first, removing each entry after its children, and copies a
 * stream by handing every byte of the input to the output.
 */
package org.renvimex.datamodule;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class Utility {

    public Utility() {
    }

    public void deleteDir(String path) {
        delete(new File(path));
    }

    // a symbolic link is removed, not followed
    private void delete(File f) {
        // A link is not listed, so its target's files are never deleted, and a plain file lists as
        // null, which ends the recursion there.
        File[] files = Files.isSymbolicLink(f.toPath()) ? null : f.listFiles();
        if (files != null) {
            for (File file : files) {
                delete(file);
            }
        }
        f.delete();
    }

    public void fileCopy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

}
