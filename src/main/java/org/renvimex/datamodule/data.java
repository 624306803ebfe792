/*
 * Builds the paths of the install folders, each a subfolder of a .renvimex folder in the user's
 * home. getHomeDir creates that home folder on each call, while the other getters only join names
 * and create nothing.
 */
package org.renvimex.datamodule;

import java.io.File;

public class data {

    public static void printStackTrace(Exception ex) {
        ex.printStackTrace();
    }

    public static String getHomeDir() {
        // user.home is read on each call, so changing that system property moves every path at
        // once; the tests rely on this to point all folders at a temporary directory.
        File dir = new File(System.getProperty("user.home"), ".renvimex");
        dir.mkdirs();
        return dir.getPath();
    }

    private static String getDir(String name) {
        return getHomeDir() + File.separator + name;
    }

    public static String getFontsDir() {
        return getDir("fonts");
    }

    public static String getRenvimexEffDir() {
        return getDir("effects");
    }

    public static String getOpcBrowserDir() {
        return getDir("opcBrowser");
    }

    public static String getOpcBrowserMacDir() {
        return getOpcBrowserDir() + File.separator + "mac";
    }

    public static String getOpcBrowserLin32Dir() {
        return getOpcBrowserDir() + File.separator + "lin32";
    }

    public static String getOpcBrowserLin64Dir() {
        return getOpcBrowserDir() + File.separator + "lin64";
    }

    public static String getBinaryDir() {
        return getDir("binary");
    }

    /**
     * Example: os "lin64" and name "gnuplot" give <home>/.renvimex/binary/lin64/gnuplot where the
     * separator is '/'.
     */
    public static String getBinaryDir(String os, String name) {
        return getBinaryDir() + File.separator + os + File.separator + name;
    }

    public static String getDebugDir() {
        return getDir("scriptDebug");
    }

    public static String getNodeSourcesDir() {
        return getDir("nodeSources");
    }

    public static String getNodeModulesDir() {
        return getDir("nodeModules");
    }

    public static String getSoundDefaultDir() {
        return getDir("sounds" + File.separator + "default");
    }

    public static String getAlmTypeDir() {
        return getDir("alarmType");
    }

    public static String getRenvimexLibDir() {
        return getDir("components");
    }

}
