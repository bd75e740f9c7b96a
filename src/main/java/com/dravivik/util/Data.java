package com.dravivik.util;

/**
*  Conversions of primitive values to their objects.
*/

public class Data
{
    private Data()
    {
    }

    /**
     * Small values come from the JDK cache; compare results with equals.
     */
    public static Integer toInteger(int value)
    {
        return Integer.valueOf(value);
    }

    public static Boolean toBoolean(boolean value)
    {
        return Boolean.valueOf(value);
    }
}
