import org.renvimex.datamodule.ProjectData;
import org.renvimex.files.zip.loader;

// What the Renvimex program does at its start: unpack the bundled archives into
// the home folder and the project folder (args[0]), then wait for the loaders.
public class Install {

    public static void main(String[] args) throws Exception {
        ProjectData.DEBUG = true;
        loader.createNbproject(args[0]);
        loader.createFonts();
        loader.createEffects();
        loader.createOpc();
        loader.createBinary();
        loader.createSounds();
        loader.createAlmType();
        loader.createComponents();
        loader.createNodeSources();
        loader.createNodeModules();
        // os.name is lowercased so names such as "Windows 10" or "Mac OS X" match these prefixes;
        // any other system gets the node-linux-x64 archive.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            loader.createScriptDebugWin();
        } else if (os.startsWith("mac")) {
            loader.createScriptDebugMac();
        } else {
            loader.createScriptDebugLinux("node-linux-x64");
        }
        // The loaders unpack in the background, so without this wait "done" would be printed
        // before unpacking ends.
        while (loader.getRunning() > 0 || loader.getRunningScriptDebug() || loader.getRunningAfter()) {
            Thread.sleep(100);
        }
        System.out.println("done: the archives are unpacked");
    }

}
