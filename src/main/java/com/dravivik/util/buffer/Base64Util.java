package com.dravivik.util.buffer;

import java.util.Base64;

/**
*  Base64 coding, handed on to the JDK's java.util.Base64.
*/

public class Base64Util
{
    private Base64Util()
    {
    }

    public static Base64.Encoder getEncoder()
    {
        return Base64.getEncoder();
    }

    public static Base64.Decoder getDecoder()
    {
        // Basic decoder: line breaks or non-alphabet characters throw IllegalArgumentException.
        return Base64.getDecoder();
    }
}
