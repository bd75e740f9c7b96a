/*
 * Tests the WebSphere local registry set up from a home directory, with users given as was.user
 * properties in the PASSWORD:FULL NAME:GROUP,GROUP form that UnixRegistryImpl splits.
 */
package com.dravivik.util.member.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravivik.util.member.DefaultGroup;
import com.dravivik.util.member.FileUserRegistryTest;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.User;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class Was5LocalUserRegistryTest {

    @Test
    public void localRegistryFromWasHome() throws Exception {
        Properties config = new Properties();
        // Built by the pom from stubs/ before the tests run.
        config.setProperty("was.home", new File("target/was-home").getAbsolutePath());
        // The groups carry DOMAIN\ and DOMAIN/ prefixes; the test expects only the part after the
        // separator as group names.
        config.setProperty("was.user.alice", "secret:Alice Smith:DOMAIN\\admins,DOMAIN/staff");
        config.setProperty("was.user.bob", "hunter2:Bob Jones:users");
        Was5LocalUserRegistry reg = new Was5LocalUserRegistry();
        reg.initialize(config);
        // Initialization is expected to leave a Was5ClassLoader as the loader returned for a null
        // argument.
        assertTrue(Was5ClassLoader.getWasClassLoader(null) instanceof Was5ClassLoader);

        User alice = reg.authenticate(FileUserRegistryTest.credentials("alice", "secret"));
        assertEquals("alice", alice.getName());
        assertEquals("bob", reg.authenticate(FileUserRegistryTest.credentials("bob", "hunter2")).getName());
        try {
            // alice with bob's password must be refused with a SecurityException.
            reg.authenticate(FileUserRegistryTest.credentials("alice", "hunter2"));
            fail("wrong password");
        } catch (SecurityException e) {
        }

        Group[] groups = reg.getGroupsFor(alice, true);
        Set expected = new HashSet();
        expected.add("admins");
        expected.add("staff");
        assertEquals(expected, FileUserRegistryTest.names(groups));
        // groups[0] is whichever of admins or staff comes first; either must count alice as a
        // member.
        assertTrue(reg.isGroupMember(groups[0], alice));
        // users is only bob's group, so alice is not in it.
        assertFalse(reg.isGroupMember(new DefaultGroup(0, "users"), alice));
    }
}
