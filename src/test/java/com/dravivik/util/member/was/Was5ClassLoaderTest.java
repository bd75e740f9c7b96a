/*
 * Tests that the WebSphere class loader built on a home directory resolves native libraries from
 * its bin folder.
 */
package com.dravivik.util.member.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Was5ClassLoaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findLibraryLooksInWasBin() throws Exception {
        tmp.newFolder("lib");
        tmp.newFolder("bin");
        File lib = tmp.newFile("bin/wasnative.so");
        Was5ClassLoader loader = new Was5ClassLoader(tmp.getRoot());
        // The name maps to bin/NAME.so under the home, and a name with no such file gives null.
        assertEquals(lib.getAbsolutePath(), loader.findLibrary("wasnative"));
        assertNull(loader.findLibrary("missing"));
    }
}
