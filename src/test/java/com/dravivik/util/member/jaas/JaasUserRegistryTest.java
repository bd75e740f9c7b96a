/*
 * Tests the JAAS-backed registry against entries in a test jaas.config resource, and tests on its
 * own the callback handler it logs in with. A login through the Unix entry is expected to yield
 * the current OS user and a group for each numeric id that the JDK's UnixSystem reports. Those
 * users and groups are expected to stay known to the registry after the login.
 */
package com.dravivik.util.member.jaas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dravivik.util.member.FileUserRegistryTest;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.User;
import com.sun.security.auth.module.UnixSystem;

import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextInputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;

import org.junit.BeforeClass;
import org.junit.Test;

public class JaasUserRegistryTest {

    @BeforeClass
    public static void useTestConfig() {
        // Set before any registry is built, since the default login configuration reads this
        // property when it is first loaded.
        System.setProperty("java.security.auth.login.config",
            JaasUserRegistryTest.class.getResource("/jaas.config").toString());
    }

    private static JaasUserRegistry registry(String jaasName) throws Exception {
        JaasUserRegistry reg = new JaasUserRegistry();
        Properties config = new Properties();
        config.setProperty(JaasUserRegistry.PROPERTY_JAAS_NAME, jaasName);
        reg.initialize(config);
        return reg;
    }

    @Test
    public void loginKeepsUserAndGroups() throws Exception {
        JaasUserRegistry reg = registry("Unix");
        // The Unix entry takes the user from the operating system, so the name and password sent
        // here are not checked.
        User user = reg.authenticate(FileUserRegistryTest.credentials("ignored", "ignored"));
        assertEquals(System.getProperty("user.name"), user.getName());
        // getUser and getMember are expected to return the user kept from the login.
        assertSame(user, reg.getUser(user.getName()));
        assertSame(user, reg.getMember(user.getName()));
        assertTrue(reg.isMember(user));

        UnixSystem os = new UnixSystem();
        // Holds the uid, the primary gid and each supplementary gid as decimal strings; the set
        // drops repeats, so uid 1000, gid 1000 and groups {1000, 27} give {"1000", "27"}.
        Set expected = new HashSet();
        expected.add(String.valueOf(os.getUid()));
        expected.add(String.valueOf(os.getGid()));
        long[] groupIds = os.getGroups();
        for (int i = 0; i < groupIds.length; i++) {
            expected.add(String.valueOf(groupIds[i]));
        }
        assertEquals(expected, FileUserRegistryTest.names(reg.getGroupsFor(user, true)));
        Group kept = reg.getGroup(String.valueOf(os.getGid()));
        assertTrue(reg.isGroupMember(kept, user));
    }

    @Test
    public void initializeAndLoginErrors() throws Exception {
        try {
            // An unknown entry name is accepted by initialize and only fails when authenticate
            // tries to log in.
            registry("NoSuchEntry").authenticate(FileUserRegistryTest.credentials("ignored", "ignored"));
            fail("login without an entry");
        } catch (LoginException e) {
        }
        try {
            // Without the JAAS name property initialize must throw, and a second initialize on a
            // set-up registry must throw too.
            new JaasUserRegistry().initialize(new Properties());
            fail("initialized without " + JaasUserRegistry.PROPERTY_JAAS_NAME);
        } catch (Exception e) {
        }
        JaasUserRegistry reg = registry("Unix");
        try {
            reg.initialize(new Properties());
            fail("initialized twice");
        } catch (Exception e) {
        }
    }

    @Test
    public void callbackHandlerAnswersNameAndPassword() throws Exception {
        NameCallback name = new NameCallback("user");
        PasswordCallback pass = new PasswordCallback("pass", false);
        new JaasCallbackHandler("test", "passwd".toCharArray())
            .handle(new Callback[]{name, pass});
        assertEquals("test", name.getName());
        assertArrayEquals("passwd".toCharArray(), pass.getPassword());

        try {
            // The handler is expected to throw IOException when the request holds no
            // PasswordCallback.
            new JaasCallbackHandler("test", "passwd".toCharArray())
                .handle(new Callback[]{new NameCallback("user")});
            fail("no password callback");
        } catch (IOException e) {
        }
        try {
            // A callback it has no answer for gives UnsupportedCallbackException.
            new JaasCallbackHandler("test", "passwd".toCharArray())
                .handle(new Callback[]{new TextInputCallback("what")});
            fail("unknown callback");
        } catch (UnsupportedCallbackException e) {
        }
    }
}
