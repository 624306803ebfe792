/*
 * Tests the archive loaders against a throwaway home folder. Each test moves user.home into the
 * JUnit temporary folder, calls loaders, polls until the loader counter and both flags show no
 * work, then checks the files unpacked under the data paths. Loader state is static and shared by
 * all tests, so tearDown waits for leftover work and resets createFromZipByStart before the real
 * home comes back. Two tests call unzip directly on archives they build or break, bypassing
 * loader.
 */
package org.renvimex.files.zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.renvimex.datamodule.ProjectData;
import org.renvimex.datamodule.data;

public class loaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private String userHome;

    @Before
    public void setUp() {
        // The real home is kept for tearDown; the rule has already created its root before this
        // method runs.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", tmp.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Waiting comes first, so no background unpacking is still running when the real home path
        // is restored.
        waitLoaders();
        // A static flag; left true, it would force fresh unpacking in later tests.
        ProjectData.createFromZipByStart = false;
        System.setProperty("user.home", userHome);
    }

    private static void waitLoaders() throws InterruptedException {
        // Work is pending while the count is above zero or either flag is set; the loop has no
        // timeout, so a loader that never finishes hangs the test.
        while (loader.getRunning() > 0 || loader.getRunningScriptDebug() || loader.getRunningAfter()) {
            Thread.sleep(50);
        }
    }

    private static File placeholder(String dir) {
        return new File(dir, "PLACEHOLDER.txt");
    }

    @Test
    public void nbprojectReplacesTheFolder() throws Exception {
        File project = tmp.newFolder("project");
        File old = new File(project, "old.xml");
        assertTrue(old.createNewFile());
        // No wait follows the call, so this loader must finish before it returns; the old file
        // must be gone, so the folder is replaced rather than merged.
        loader.createNbproject(project.getPath());
        assertFalse(old.exists());
        assertTrue(new File(project, "project.xml").isFile());
        assertTrue(new File(project, "project.properties").isFile());
    }

    @Test
    public void installersFillTheirFolders() throws Exception {
        loader.createFonts();
        loader.createEffects();
        loader.createOpc();
        loader.createBinary();
        loader.createSounds();
        loader.createAlmType();
        loader.createComponents();
        // Checked before waiting: each of the seven calls must raise the counter before it
        // returns, while the unpacking itself may still be running.
        assertEquals(7, loader.getRunning());
        waitLoaders();
        assertTrue(placeholder(data.getFontsDir()).isFile());
        assertTrue(placeholder(data.getRenvimexEffDir()).isFile());
        assertTrue(placeholder(data.getSoundDefaultDir()).isFile());
        assertTrue(placeholder(data.getAlmTypeDir()).isFile());
        assertTrue(placeholder(data.getRenvimexLibDir()).isFile());
        // The OPC and gnuplot binaries must come out executable, so permission bits have to
        // survive unpacking.
        assertTrue(new File(data.getOpcBrowserMacDir(), "opcBrowserstatic").canExecute());
        assertTrue(new File(data.getOpcBrowserLin32Dir(), "opcBrowserstatic32").canExecute());
        assertTrue(new File(data.getOpcBrowserLin64Dir(), "opcBrowserstatic64").canExecute());
        for (String os : new String[]{"mac", "lin32", "lin64"}) {
            assertTrue(os, new File(data.getBinaryDir(os, "gnuplot"), "gnuplot").canExecute());
        }
    }

    @Test
    public void componentsRemoveStaleMod() throws Exception {
        File archive = new File(loader.class.getResource("components.zip").toURI());
        File keep = tmp.newFolder("keep");
        File removed = tmp.newFolder("removed");
        assertTrue(new File(keep, "PLACEHOLDER.txt.mod").createNewFile());
        assertTrue(new File(removed, "PLACEHOLDER.txt.mod").createNewFile());
        // Same archive, both flags: with false a stale PLACEHOLDER.txt.mod beside the unpacked
        // file survives, and with true it is deleted.
        new unzip(false).unzipArchive(archive, keep);
        new unzip(true).unzipArchive(archive, removed);
        assertTrue(new File(keep, "PLACEHOLDER.txt.mod").exists());
        assertFalse(new File(removed, "PLACEHOLDER.txt.mod").exists());
        assertTrue(placeholder(removed.getPath()).isFile());
    }

    @Test
    public void scriptDebugForEachSystem() throws Exception {
        loader.createScriptDebugWin();
        // The flag is raised before the call returns; the three systems run one after another,
        // each waited out.
        assertTrue(loader.getRunningScriptDebug());
        waitLoaders();
        assertTrue(placeholder(data.getDebugDir()).isFile());

        loader.createScriptDebugMac();
        assertTrue(loader.getRunningScriptDebug());
        waitLoaders();
        assertTrue(new File(data.getDebugDir(), "mac/node").canExecute());
        assertTrue(new File(data.getDebugDir(), "mac/npm").canExecute());

        loader.createScriptDebugLinux("node-linux-x64");
        assertTrue(loader.getRunningScriptDebug());
        waitLoaders();
        File bin = new File(data.getDebugDir(), "node-linux-x64/bin");
        assertTrue(new File(bin, "node").canExecute());
        // npm must stay a symbolic link, and canExecute follows the link to check its target.
        assertTrue(Files.isSymbolicLink(new File(bin, "npm").toPath()));
        assertTrue(new File(bin, "npm").canExecute());
        // Unpacking the Linux archive removes the mac folder left by the step before, so only one
        // system's files remain.
        assertFalse(new File(data.getDebugDir(), "mac").exists());
    }

    @Test
    public void tarWithoutFolderEntries() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            // The tar holds a file entry but no entries for its parent folders, so extractTarGz
            // must create node-linux-x64/bin itself.
            TarArchiveEntry entry = new TarArchiveEntry("node-linux-x64/bin/node");
            entry.setSize(1);
            tar.putArchiveEntry(entry);
            tar.write('x');
            tar.closeArchiveEntry();
        }
        File out = tmp.newFolder("out");
        new unzip(false).extractTarGz(new ByteArrayInputStream(bytes.toByteArray()), out.getPath());
        assertTrue(new File(out, "node-linux-x64/bin/node").isFile());
    }

    @Test
    public void nodeSourcesAndModulesCountedAfter() throws Exception {
        loader.createNodeSources();
        loader.createNodeModules();
        assertTrue(loader.getRunningAfter());
        // These two loaders are tracked by the after flag alone, leaving the main counter at zero.
        assertEquals(0, loader.getRunning());
        waitLoaders();
        assertTrue(placeholder(data.getNodeSourcesDir()).isFile());
        assertTrue(placeholder(data.getNodeModulesDir()).isFile());
    }

    @Test
    public void unchangedArchiveIsNotUnpackedAgain() throws Exception {
        loader.createFonts();
        waitLoaders();
        File font = placeholder(data.getFontsDir());
        assertTrue(font.delete());
        // Same archive again: nothing is unpacked, so the deleted placeholder stays gone until
        // createFromZipByStart forces a fresh unpack.
        loader.createFonts();
        waitLoaders();
        assertFalse(font.exists());
        ProjectData.createFromZipByStart = true;
        loader.createFonts();
        waitLoaders();
        assertTrue(font.isFile());
    }

    @Test
    public void missingOrBrokenArchiveUnpacksNothing() throws Exception {
        File installed = new File(data.getDebugDir(), "installed.txt");
        assertTrue(installed.getParentFile().mkdirs());
        assertTrue(installed.createNewFile());
        // A name with no archive leaves counter and flag idle, and the folder still holds only its
        // one earlier file, so the existing install is not cleared.
        loader.createScriptDebugLinux("no-such-archive");
        waitLoaders();
        assertEquals(0, loader.getRunning());
        assertFalse(loader.getRunningScriptDebug());
        assertEquals(1, new File(data.getDebugDir()).list().length);
        assertTrue(installed.exists());

        File notZip = tmp.newFile("notZip.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        File out = new File(tmp.getRoot(), "out");
        // A file that is not a zip must neither throw nor create the target folder.
        new unzip(false).unzipArchive(notZip, out);
        assertFalse(out.exists());
    }

}
