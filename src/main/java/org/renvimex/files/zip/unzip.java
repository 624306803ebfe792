/*
 * Extracts zip files and gzip-compressed tar streams into a directory, first checking that each
 * entry's canonical path stays inside it. Zip extraction logs a failing entry and moves on to the
 * next; tar extraction stops at the first failing entry. With deleteMod set, a ".mod" file beside
 * each extracted zip file is removed.
 */
package org.renvimex.files.zip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.renvimex.datamodule.Utility;
import org.renvimex.datamodule.data;

public class unzip {

    /**
     * When true, unzipEntry deletes an existing "<entry>.mod" file next to each file it writes.
     */
    private boolean deleteMod = false;

    public unzip(boolean deleteMod) {
        this.deleteMod = deleteMod;
    }

    /**
     * Each entry has its own catch, so an entry rejected by insideDir or failing to copy is logged
     * and the rest still extract; the zip is closed in every case.
     */
    public void unzipArchive(File archive, File outputDir) {
        ZipFile zipfile = null;
        try {
            zipfile = new ZipFile(archive);
            for (Enumeration<? extends ZipEntry> e = zipfile.entries(); e.hasMoreElements();) {
                ZipEntry entry = e.nextElement();
                try {
                    unzipEntry(zipfile, entry, outputDir);
                } catch (Exception Ex) {
                    data.printStackTrace(Ex);
                }
            }
        } catch (Exception ex) {
            data.printStackTrace(ex);
        } finally {
            if (zipfile != null) {
                try {
                    zipfile.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    private void unzipEntry(ZipFile zipfile, ZipEntry entry,
            File outputDir) throws IOException {

        // Directory entries only create the folder; files then get their parent created on demand.
        if (entry.isDirectory()) {
            createDir(insideDir(outputDir, new File(outputDir, entry.getName())));
            return;
        }

        File outputFile = insideDir(outputDir, new File(outputDir, entry.getName()));
        File outputModFile = new File(outputDir, entry.getName()+".mod");
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }
        if(deleteMod && outputModFile.exists()){
            outputModFile.delete();
        }

        // Both streams are closed in finally, output first, even if the copy fails.
        BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(
                outputFile));
        try {
            (new Utility()).fileCopy(inputStream, outputStream);
        } catch (Exception Ex) {
            data.printStackTrace(Ex);
        } finally {
            try {
                outputStream.close();
            } catch (Exception ex) {
            }
            try {
                inputStream.close();
            } catch (Exception ex) {
            }
        }

    }

    private void createDir(File dir) {
        dir.mkdirs();
    }

    /**
     * The separator is appended to both sides so a sibling such as /out2 is not accepted under
     * /out, while /out itself passes; e.g. entry "../x" under /out resolves outside and is
     * rejected.
     */
    private File insideDir(File dir, File file) throws IOException {
        if (!(file.getCanonicalPath() + File.separator).startsWith(dir.getCanonicalPath() + File.separator)) {
            throw new IOException("Entry outside of " + dir + ": " + file);
        }
        return file;
    }

    /**
     * Errors are logged, not thrown; the caller gets no sign of failure.
     */
    public void extractTarGz(InputStream is, String destination) {
        try {
            BufferedInputStream in = new BufferedInputStream(is);
            GzipCompressorInputStream gzIn = new GzipCompressorInputStream(in);
            TarArchiveInputStream tarIn = new TarArchiveInputStream(gzIn);
            TarArchiveEntry entry = null;
            try {
                while ((entry = tarIn.getNextEntry()) != null) {
                    File outputFile = insideDir(new File(destination), new File(destination, entry.getName()));
                    outputFile.getParentFile().mkdirs();
                    if (entry.isDirectory()) {
                        try {
                            outputFile.mkdirs();
                        } catch (Exception ex) {
                        }
                    } else if (entry.isSymbolicLink()) {
                        File target = new File(entry.getLinkName());
                        // A link target is resolved against the link's own folder and must stay
                        // inside destination, but the link is created with the raw target as
                        // stored.
                        insideDir(new File(destination), outputFile.getParentFile().toPath().resolve(target.toPath()).toFile());
                        Files.createSymbolicLink(outputFile.toPath(), target.toPath());
                    } else {
                        // Any execute bit for owner, group or others counts, e.g. mode 0755 gives
                        // executable, 0644 does not.
                        boolean executable = ((entry.getMode() & 0111) != 0);
                        OutputStream out = new FileOutputStream(outputFile);
                        try {
                            IOUtils.copy(tarIn, out);
                        } catch (Exception Ex) {
                            data.printStackTrace(Ex);
                        }
                        try {
                            out.close();
                        } catch (Exception ex) {
                        }
                        outputFile.setExecutable(executable);
                    }
                }
            } catch (Exception ex) {
                data.printStackTrace(ex);
            }
            in.close();
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }
    }

}
