/*
 * Sets up a Was5UserRegistry backed by WebSphere's local operating-system registry. initialize
 * obtains the shared WebSphere class loader and picks the NT registry class on Windows and the
 * Unix one elsewhere. It then calls the chosen object's own initialize with the same configuration
 * and hands the object to the parent class.
 */
package com.dravivik.util.member.was;

import com.dravivik.util.Data;
import com.dravivik.util.Tools;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Properties;
import java.util.logging.Logger;

public class Was5LocalUserRegistry
extends Was5UserRegistry
{
    //******************************************************************//
    // Constants                                                        //
    //******************************************************************//

    private static final Logger logger = Logger.getLogger(Was5LocalUserRegistry.class.getName());

    //******************************************************************//
    // Initialization Methods                                           //
    //******************************************************************//

    public Was5LocalUserRegistry() {
        super();
    }

    /**
     * Initialize the service with the local WAS registry for the
     * current operating system.
     */
    public void initialize(Properties config)
        throws Exception
    {
        // Optional: when it is absent the loader falls back to the was.home system property, and
        // once a loader is cached this value is ignored.
        String wasHome = config.getProperty("was.home");

        Object reg = null;
        Class regClass = null;
        String osName = String.valueOf(System.getProperty("os.name"));
        ClassLoader loader = Was5ClassLoader.getWasClassLoader(wasHome);
        if (reg == null && isWindows()) {
            Class ntRegistryClass = loader.loadClass(WAS_NT_USER_REGISTRY_CLASS);
            // The NT registry is built through its one-argument boolean constructor and passed
            // false; newInstance needs the argument as an object.
            Constructor constructor = ntRegistryClass.getConstructor(new Class[]{boolean.class});
            reg = constructor.newInstance(new Object[]{Data.toBoolean(false)});
            regClass = reg.getClass();
            logger.fine("Windows-UserRegistry: " + reg);
        }
        // isUnix is the negation of isWindows, so exactly one of the two branches runs.
        if (reg == null && isUnix()) {
            Class unixRegistryClass = loader.loadClass(WAS_UNIX_USER_REGISTRY_CLASS);
            reg = Tools.newInstance(unixRegistryClass);
            regClass = reg.getClass();
            logger.fine("Unix-UserRegistry: " + reg);
        }

        if (reg == null) {
            throw new NullPointerException("Local user registry not supported: os=" + osName);
        }


        // getDeclaredMethod finds only methods declared on the registry class itself, not
        // inherited ones.
        Method methodInitialize = regClass.getDeclaredMethod("initialize", new Class[]{Properties.class});
        methodInitialize.invoke(reg, new Object[]{config});
        super.initialize(reg);
    }

    //******************************************************************//
    // Class Accessors                                                  //
    //******************************************************************//

    protected static boolean isWindows() {
        // String.valueOf turns a missing os.name into "null", which does not count as Windows.
        String osName = String.valueOf(System.getProperty("os.name"));
        osName = osName.toLowerCase();
        // Case-insensitive prefix test, so a value such as "Windows 10" matches.
        if (osName.startsWith("windows")) return true;
        return false;
    }

    protected static boolean isUnix() {
        return !isWindows();
    }
}
