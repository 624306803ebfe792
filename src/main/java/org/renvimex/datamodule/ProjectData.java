package org.renvimex.datamodule;

/**
 * Static switches shared by the whole program; a test that sets one must reset it.
 */
public class ProjectData {

    // set by the program: print what the loaders unpack
    public static boolean DEBUG = false;
    // set by the program: unpack the bundled archives again at start
    public static boolean createFromZipByStart = false;

}
