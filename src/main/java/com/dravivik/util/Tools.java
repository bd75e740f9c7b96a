package com.dravivik.util;

import java.io.File;
import java.net.URL;

/**
*  File and class helpers.
*/

public class Tools
{
    private Tools()
    {
    }

    /**
    *  Returns the file: URL of a file.
    */
    public static URL getFileURL(File file)
        throws Exception
    {
        // toURI escapes characters such as spaces in the path.
        return file.toURI().toURL();
    }

    /**
    *  Creates an object through the public no-arg constructor of a class.
    */
    public static Object newInstance(Class cls)
        throws Exception
    {
        // Needs a public no-arg constructor; otherwise NoSuchMethodException.
        return cls.getConstructor().newInstance();
    }
}
