package com.dravivik.util.member.was;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravivik.util.member.DefaultGroup;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.User;

import java.io.File;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class Was5LocalUserRegistryTest {

    private static Properties credentials(String user, String pass) {
        Properties cred = new Properties();
        cred.setProperty("user", user);
        cred.setProperty("pass", pass);
        return cred;
    }

    @Test
    public void localRegistryFromWasHome() throws Exception {
        Properties config = new Properties();
        // Built by the pom from stubs/ before the tests run.
        config.setProperty("was.home", new File("target/was-home").getAbsolutePath());
        config.setProperty("was.user.alice", "secret:Alice Smith:DOMAIN\\admins,DOMAIN/staff");
        config.setProperty("was.user.bob", "hunter2:Bob Jones:users");
        Was5LocalUserRegistry reg = new Was5LocalUserRegistry();
        reg.initialize(config);
        assertTrue(Was5ClassLoader.getWasClassLoader(null) instanceof Was5ClassLoader);

        User alice = reg.authenticate(credentials("alice", "secret"));
        assertEquals("alice", alice.getName());
        assertEquals("bob", reg.authenticate(credentials("bob", "hunter2")).getName());
        try {
            reg.authenticate(credentials("alice", "hunter2"));
            fail("wrong password");
        } catch (SecurityException e) {
        }

        Group[] groups = reg.getGroupsFor(alice, true);
        Set names = new HashSet();
        for (int c = 0; c < groups.length; c++) {
            names.add(groups[c].getName());
        }
        Set expected = new HashSet();
        expected.add("admins");
        expected.add("staff");
        assertEquals(expected, names);
        assertTrue(reg.isGroupMember(groups[0], alice));
        assertFalse(reg.isGroupMember(new DefaultGroup(0, "users"), alice));
    }
}
