/*
 * Copies archives bundled as classpath resources beside this class into the home directory, then
 * wipes each archive's target folder and extracts the archive into it. Every create method follows
 * the same order: kopirujZBundle, delete the target, pause two seconds, extract, and for some
 * archives mark bundled binaries executable. All create methods except createNbproject do the work
 * on a new thread and bracket it with the counters running, runningScriptDebug or runningAfter,
 * guarded by zamekRunning, so callers can poll the getters until the jobs finish. When
 * kopirujZBundle reports no fresh copy, a background job leaves the target folder untouched and
 * only releases its counter.
 */
package org.renvimex.files.zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.compress.utils.IOUtils;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.Utility;
import org.renvimex.datamodule.data;

/**
 * Only static state and static methods are used; an instance carries nothing.
 */
public class loader {

    /**
     * Counts pending background jobs for fonts, effects, OPC browser, binaries, sounds, alarm
     * types, components and the three script-debug variants; it is raised on the caller's thread
     * before the worker starts, so a poll right after a create call already sees it, and lowered
     * by the worker, never below zero.
     */
    private static volatile int running = 0;
    /**
     * Counts only the pending script-debug jobs, which are also counted in running.
     */
    private static volatile int runningScriptDebug = 0;
    /**
     * Counts the node sources and node modules jobs, which are kept out of running so getRunning
     * does not wait on them.
     */
    private static volatile int runningAfter = 0;
    /**
     * Every increment and decrement of the three counters happens inside this lock, because ++ and
     * -- on a volatile field are not atomic; the getters read without it.
     */
    private static final Object zamekRunning = new Object();
    /**
     * Serialises kopirujZBundle, so parallel workers check and copy the home-directory archives
     * one at a time.
     */
    private static final Object zamekBundle = new Object();

    public loader() {
    }

    /**
     * Returns the number of unfinished counted jobs, 0 when none are pending.
     */
    public static int getRunning() {
        return running;
    }

    /**
     * True while at least one script-debug extraction is still running.
     */
    public static boolean getRunningScriptDebug() {
        return runningScriptDebug > 0;
    }

    /**
     * True while a node sources or node modules job is still running.
     */
    public static boolean getRunningAfter() {
        return runningAfter > 0;
    }

    /**
     * Runs on the caller's thread and touches no counter; the result of kopirujZBundle is ignored,
     * so path is always deleted and refilled from whatever archive sits in the home directory.
     */
    public static void createNbproject(String path) {
        String file = "nbproject.zip";
        kopirujZBundle(file);
        // smazat adresar
        (new Utility()).deleteDir(path);
        try {
            // Blocks the caller for two seconds between deleting and extracting; an interruption
            // is only logged and extraction still follows.
            Thread.sleep(2000);
        } catch (Exception ex) {
            data.printStackTrace(ex);
        }
        // unzip
        File archive = new File(data.getHomeDir() + File.separator + file);
        File outputDir = new File(path);
        // With false, extraction deletes no ".mod" companion files.
        unzip me = new unzip(false);
        me.unzipArchive(archive, outputDir);
        if (ProjectData.DEBUG) {
            System.out.println("...... create from zip nbproject");
        }
    }

    public static void createFonts() {
        // Raised before the thread starts, so the job counts as pending from the moment this
        // method returns.
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "defaultFonts.zip";
                // rozbalit is true only when a fresh copy of the archive was written; otherwise
                // the fonts folder keeps its current content.
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getFontsDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getFontsDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip defaultFonts");
                    }
                }
                // Reached whether or not extraction happened, so the counter is always released
                // for this job.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createEffects() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "effects.zip";
                // Same flow as createFonts, targeting the effects folder.
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getRenvimexEffDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getRenvimexEffDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip effects");
                    }
                }
                // Released under the same lock used to raise it.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createOpc() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "opcBrowser.zip";
                // Same flow as createFonts, targeting the OPC browser folder.
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getOpcBrowserDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getOpcBrowserDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    // mark the mac and linux binaries executable
                    File f = new File(data.getOpcBrowserMacDir(), "opcBrowserstatic");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    f = new File(data.getOpcBrowserLin32Dir(), "opcBrowserstatic32");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    f = new File(data.getOpcBrowserLin64Dir(), "opcBrowserstatic64");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }

                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip plccmd");
                    }
                }
                // Released even when the executable flags could not be set.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createBinary() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "binary.zip";
                // Same flow as createFonts, targeting the binary folder.
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getBinaryDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getBinaryDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    // mark the mac and linux binaries executable
                    File f = new File(data.getBinaryDir("mac", "gnuplot"), "gnuplot");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    f = new File(data.getBinaryDir("lin32", "gnuplot"), "gnuplot");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    f = new File(data.getBinaryDir("lin64", "gnuplot"), "gnuplot");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip binary");
                    }
                }
                // Released whether or not extraction happened.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createScriptDebugWin() {
        synchronized (zamekRunning) {
            running++;
            // Raised together with running, so getRunning and getRunningScriptDebug both report
            // this job.
            runningScriptDebug++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "scriptDebugWin.zip";
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getDebugDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getDebugDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip scriptDebugWin");
                    }
                }

                // Both counters are lowered in one locked block, so the getters never see them out
                // of step.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        })).start();
    }

    public static void createScriptDebugMac() {
        synchronized (zamekRunning) {
            running++;
            runningScriptDebug++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "scriptDebugMac.zip";
                Boolean rozbalit = kopirujZBundle(file);
                // Same flow as createScriptDebugWin for the mac archive.
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getDebugDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getDebugDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    // mark the mac binaries executable
                    File f = new File(data.getDebugDir() + File.separator + "mac", "node");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    f = new File(data.getDebugDir() + File.separator + "mac", "npm");
                    try {
                        f.setExecutable(true);
                    } catch (Exception ex) {
                    }
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip scriptDebugMac");
                    }
                }

                // Both counters are lowered in one locked block, as in the other script-debug
                // jobs.
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        })).start();
    }

    /**
     * name selects both the bundled tarball and the folder its binaries live in; it is final so
     * the anonymous Runnable can read it.
     */
    public static void createScriptDebugLinux(final String name) {
        synchronized (zamekRunning) {
            running++;
            runningScriptDebug++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                // For name "abc", the resource and the home-directory copy are both "abc.tar.gz".
                String file = name + ".tar.gz";
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getDebugDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    InputStream is = this.getClass().getResourceAsStream(file);
                    try {
                        File outputDir = new File(data.getDebugDir());
                        try {
                            // Creates the debug folder just deleted, so extractTarGz has an
                            // existing root to write into.
                            outputDir.mkdirs();
                        } catch (Exception ex) {
                        }
                        unzip me = new unzip(false);
                        me.extractTarGz(is, outputDir.getAbsolutePath());
                        // mark the linux binaries executable
                        File f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "node");
                        try {
                            f.setExecutable(true);
                        } catch (Exception ex) {
                        }
                        f = new File(data.getDebugDir() + File.separator + name + File.separator + "bin", "npm");
                        try {
                            f.setExecutable(true);
                        } catch (Exception ex) {
                        }
                        if (ProjectData.DEBUG) {
                            System.out.println("...... create from " + name + ".tar.gz");
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }

                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                    if (runningScriptDebug > 0) {
                        runningScriptDebug--;
                    }
                }
            }
        })).start();
    }

    public static void createNodeSources() {
        synchronized (zamekRunning) {
            // Counted in runningAfter only, so getRunning can reach zero while this job still
            // runs.
            runningAfter++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "nodeSources.zip";
                Boolean rozbalit = kopirujZBundle(file);
                // Same flow as createFonts, targeting the node sources folder.
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getNodeSourcesDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getNodeSourcesDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip nodeSources");
                    }
                }

                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        })).start();
    }

    public static void createNodeModules() {
        synchronized (zamekRunning) {
            // Counted in runningAfter only, like createNodeSources.
            runningAfter++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "nodeModules.zip";
                Boolean rozbalit = kopirujZBundle(file);
                // Same flow as createFonts, targeting the node modules folder.
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getNodeModulesDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getNodeModulesDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip nodeModules");
                    }
                }
                synchronized (zamekRunning) {
                    if (runningAfter > 0) {
                        runningAfter--;
                    }
                }
            }
        })).start();
    }

    public static void createSounds() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "defaultSounds.zip";
                Boolean rozbalit = kopirujZBundle(file);
                // Same flow as createFonts, targeting the default sounds folder.
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getSoundDefaultDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getSoundDefaultDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip defaultSounds");
                    }
                }
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createAlmType() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "alarmType.zip";
                Boolean rozbalit = kopirujZBundle(file);
                // Same flow as createFonts, targeting the alarm type folder.
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getAlmTypeDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getAlmTypeDir());
                    unzip me = new unzip(false);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip alarmType");
                    }
                }
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    public static void createComponents() {
        synchronized (zamekRunning) {
            running++;
        }
        (new Thread(new Runnable() {
            @Override
            public void run() {
                String file = "components.zip";
                Boolean rozbalit = kopirujZBundle(file);
                if (rozbalit) {
                    // smazat adresar
                    (new Utility()).deleteDir(data.getRenvimexLibDir());
                    try {
                        Thread.sleep(2000);
                    } catch (Exception ex) {
                        data.printStackTrace(ex);
                    }
                    // unzip
                    File archive = new File(data.getHomeDir() + File.separator + file);
                    File outputDir = new File(data.getRenvimexLibDir());
                    // Only this job passes true: for each extracted file, a sibling with ".mod"
                    // appended is deleted, e.g. entry "a/b.js" removes "a/b.js.mod".
                    unzip me = new unzip(true);
                    me.unzipArchive(archive, outputDir);
                    if (ProjectData.DEBUG) {
                        System.out.println("...... create from zip components");
                    }
                }
                synchronized (zamekRunning) {
                    if (running > 0) {
                        running--;
                    }
                }
            }
        })).start();
    }

    /**
     * Returns true only when the bundled resource was copied to the home directory without an
     * exception; false means the existing copy was kept or the copy failed, and background callers
     * then skip extraction.
     */
    private static Boolean kopirujZBundle(String soubor) {
        boolean ret = false;
        synchronized (zamekBundle) {
            try {
                Boolean kopiruj = true;
                File archive = new File(data.getHomeDir() + File.separator + soubor);
                // When no copy exists yet, kopiruj stays true and a copy is always attempted.
                if (archive.exists()) {
                    InputStream is = loader.class.getResourceAsStream(soubor);
                    try {
                        // An existing copy whose length equals what available() reports for the
                        // resource stream is treated as current; if the resource is missing, the
                        // exception is caught and kopiruj stays true.
                        if (archive.length() == is.available()) {
                            // same size as the bundled resource, no copy needed
                            kopiruj = false;
                        }
                    } catch (Exception ex) {
                    }
                    try {
                        is.close();
                    } catch (Exception ex) {
                    }
                }
                // ProjectData.createFromZipByStart forces a copy even when the sizes match.
                if (kopiruj || ProjectData.createFromZipByStart) {
                    kopiruj = true;
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = loader.class.getResourceAsStream(soubor);
                        // Opening the stream truncates any existing copy before the bytes are
                        // written.
                        out = new FileOutputStream(archive);
                        try {
                            IOUtils.copy(in, out);
                        } catch (Exception ex) {
                            // A failed copy makes the result false, so the caller does not extract
                            // a partial archive.
                            kopiruj = false;
                        }
                        out.flush();
                    } catch (Exception ex) {
                        kopiruj = false;
                    } finally {
                        // in and out are closed in separate tries, so a failure closing one, or a
                        // null stream, does not skip the other.
                        try {
                            in.close();
                        } catch (Exception ex) {
                        }
                        try {
                            out.close();
                        } catch (Exception ex) {
                        }
                    }
                }
                ret = kopiruj;
            } catch (Exception ex) {
                ret = false;
            }
        }
        return ret;
    }

}
