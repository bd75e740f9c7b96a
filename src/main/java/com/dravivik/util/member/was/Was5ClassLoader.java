/*
 * Builds a class loader that can reach WebSphere's own classes when the running code cannot. The
 * constructor checks the home directory, adds each .jar found directly in its lib folder, and
 * remembers its bin folder, where findLibrary later looks for native libraries. One loader is kept
 * in a static field. getWasClassLoader creates it on the first call through createWasClassLoader,
 * which reuses the loader of Was5UserRegistry whenever that loader already sees the WebSphere Unix
 * registry class.
 */
package com.dravivik.util.member.was;

import com.dravivik.util.Tools;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

public class Was5ClassLoader extends URLClassLoader {

    //******************************************************************//
    // Constants                                                        //
    //******************************************************************//

    public static final String WAS_HOME_SYSTEM_PROPERTY = "was.home";

    /**
     * Tried in this order whenever a native library is requested.
     */
    private static final String[] nativeLibExtensions = new String[]{
        ".dll",
        ".so",
        ".a"
    };

    //******************************************************************//
    // Class Members                                                    //
    //******************************************************************//

    private static ClassLoader wasClassLoader;

    //******************************************************************//
    // Instance Members                                                 //
    //******************************************************************//

    private File wasHome;
    /**
     * Set at the end of initWas5ClassLoader; findLibrary resolves library names against it.
     */
    private File wasBinDir;

    //******************************************************************//
    // Initialization Methods                                           //
    //******************************************************************//

    public Was5ClassLoader(File wasHome)
    throws Exception
    {
        // Starts with no URLs; the jar URLs are added by initWas5ClassLoader.
        super(new URL[0]);
        this.wasHome = wasHome;
        initWas5ClassLoader();
    }

    protected void initWas5ClassLoader()
    throws Exception
    {
        if (!wasHome.exists()) {
            throw new FileNotFoundException("Websphere home directory not found: " + wasHome);
        }
        File wasLibDir = new File(wasHome, "lib");
        // listFiles returns null when lib is missing or is not a directory, which is reported here
        // as not found.
        File[] wasLibFiles = wasLibDir.listFiles();
        if (wasLibFiles == null) {
            throw new FileNotFoundException("Websphere lib directory not found: " + wasLibDir);
        }
        ArrayList wasJarFiles = new ArrayList();
        for (int c = 0; c < wasLibFiles.length; c++) {
            File f = wasLibFiles[c];
            // Only regular files ending in .jar directly inside lib are taken; subdirectories are
            // not searched, and the jars are added in listFiles order, which is unspecified.
            if (!f.isFile()) continue;
            String fname = f.getName();
            if (!fname.endsWith(".jar")) continue;
            wasJarFiles.add(f);
        }
        int jarCount = wasJarFiles.size();
        for (int c = 0; c < jarCount; c++) {
            File f = (File) wasJarFiles.get(c);
            URL url = Tools.getFileURL(f);
            super.addURL(url);
        }
        wasBinDir = new File(wasHome, "bin");
    }

    //******************************************************************//
    // ClassLoader Methods                                              //
    //******************************************************************//

    protected String findLibrary(String libname) {
        for (int c = 0; c < nativeLibExtensions.length; c++) {
            String fname = libname + nativeLibExtensions[c];
            // Example: findLibrary("foo") tries bin/foo.dll, then bin/foo.so, then bin/foo.a, and
            // returns the absolute path of the first that exists.
            File f = new File(wasBinDir, fname);
            if (!f.exists()) continue;
            return f.getAbsolutePath();
        }
        // Nothing in bin matched, so the inherited lookup decides.
        return super.findLibrary(libname);
    }

    //******************************************************************//
    // Class Accessors                                                  //
    //******************************************************************//

    protected static ClassLoader getWasClassLoader(String wasHomePath)
    throws Exception
    {
        // The first call's path fixes the cached loader; later calls return that loader whatever
        // path they pass.
        if (wasClassLoader == null) {
            wasClassLoader = createWasClassLoader(wasHomePath);
        }
        return wasClassLoader;
    }

    //******************************************************************//
    // Factory Methods                                                  //
    //******************************************************************//

    protected static ClassLoader createWasClassLoader(String wasHomePath)
    throws Exception
    {
        ClassLoader myLoader = Was5UserRegistry.class.getClassLoader();
        // Any Throwable, such as ClassNotFoundException or a linkage error, means the class is not
        // usable here, so a dedicated loader is built instead.
        try {
            Class found = myLoader.loadClass(Was5UserRegistry.WAS_UNIX_USER_REGISTRY_CLASS);
            if (found != null) return myLoader;
        } catch (Throwable e) {
        }
        String wasHome = wasHomePath;
        // A null path falls back to the was.home system property.
        if (wasHome == null) {
            wasHome = System.getProperty(WAS_HOME_SYSTEM_PROPERTY);
        }
        if (wasHome == null) {
            throw new Exception("Websphere home not set in system properties: " + WAS_HOME_SYSTEM_PROPERTY);
        }
        File wasHomeDir = new File(wasHome);
        return new Was5ClassLoader(wasHomeDir);
    }
}
