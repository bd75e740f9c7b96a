/*
 * Tests the file-backed registry by building users, groups and passwords through one instance and
 * then opening a second instance on the same file. Every expectation after a reopen therefore
 * checks what was written, not what one instance holds in memory. Mutating calls are expected to
 * save before they return, since no test closes or flushes the first instance. The credentials and
 * names helpers are public static so the manager, JAAS and WebSphere tests reuse them.
 */
package com.dravivik.util.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUserRegistryTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public static Properties credentials(String user, String pass)
    {
        Properties cred = new Properties();
        cred.setProperty(UserRegistry.PROPERTY_USER, user);
        cred.setProperty(UserRegistry.PROPERTY_PASS, pass);
        return cred;
    }

    /**
     * Each call builds and initializes a fresh registry, which amounts to a restart reading the
     * same file.
     */
    private FileUserRegistry open(File file)
        throws Exception
    {
        FileUserRegistry reg = new FileUserRegistry();
        Properties config = new Properties();
        config.setProperty(FileUserRegistry.PROPERTY_USER_REGISTRY_FILE,
            file.getPath());
        reg.initialize(config);
        return reg;
    }

    /**
     * Collects names into a set so group and member arrays compare without depending on their
     * order.
     */
    public static Set names(Member[] members)
    {
        Set rc = new HashSet();
        for(int c=0;c<members.length;c++)
            rc.add(members[c].getName());
        return rc;
    }

    /**
     * Only a SecurityException counts as a refusal; any other exception escapes and fails the
     * test.
     */
    private static void assertRefused(UserRegistry reg, String user, String pass)
        throws Exception
    {
        try
        {
            reg.authenticate(credentials(user,pass));
            fail("authenticated: "+user);
        }
        catch(SecurityException e)
        {
        }
    }

    @Test
    public void usersGroupsAndNestingSurviveReopening()
        throws Exception
    {
        File file = new File(tmp.getRoot(), "users.reg");
        FileUserRegistry reg = open(file);
        String osUser = System.getProperty("user.name");
        // A fresh file is expected to hold the current OS user with an empty password.
        assertEquals(osUser, reg.authenticate(credentials(osUser,"")).getName());

        User alice = reg.createUser("alice","Alice","alice@example.com",false);
        reg.setCredentials(alice, credentials("alice","secret"));
        Group staff = reg.createGroup("staff","Staff");
        Group all = reg.createGroup("all","Everybody");
        reg.addGroupMember(staff, alice);
        reg.addGroupMember(all, staff);

        FileUserRegistry again = open(file);
        User user = again.authenticate(credentials("alice","secret"));
        // Lookup and authentication within one registry instance are expected to return the same
        // object.
        assertSame(again.getUser("alice"), user);
        assertEquals("alice@example.com", user.getEmail());
        assertEquals("Alice", user.getDescription());
        assertEquals(alice.getCreatedMillis(), user.getCreatedMillis());

        Set both = new HashSet();
        both.add("staff");
        both.add("all");
        // With staff inside all, the transitive lookup for alice gives both groups, while the
        // direct one gives only staff.
        assertEquals(both, names(again.getGroupsFor(user,true)));
        assertEquals(java.util.Collections.singleton("staff"),
            names(again.getGroupsFor(user,false)));

        Group everybody = again.getGroup("all");
        // Membership is expected to follow nesting: alice is in all only through staff.
        assertTrue(again.isGroupMember(everybody, user));
        assertFalse(again.isGroupMember(again.getGroup("staff"),
            again.getUser(osUser)));
        Set members = new HashSet();
        members.add("staff");
        members.add("alice");
        // Transitive members of all are the nested group staff and its member alice; direct
        // members are staff alone.
        assertEquals(members, names(again.getGroupMembers(everybody,true)));
        assertArrayEquals(new Member[] {again.getGroup("staff")},
            again.getGroupMembers(everybody,false));
    }

    @Test
    public void refusals()
        throws Exception
    {
        FileUserRegistry reg = open(new File(tmp.getRoot(), "users.reg"));
        User bob = reg.createUser("bob","","",false);
        reg.setCredentials(bob, credentials("bob","pw"));
        assertSame(bob, reg.authenticate(credentials("bob","pw")));

        assertRefused(reg, "bob", "wrong");
        assertRefused(reg, "nobody", "pw");
        reg.setUserRevoked(bob, true);
        // Reopening from getRegistryFile shows that the revoked flag was saved, not just set in
        // memory.
        assertRefused(open(reg.getRegistryFile()), "bob", "pw");
    }

    @Test
    public void changesSurviveReopening()
        throws Exception
    {
        File file = new File(tmp.getRoot(), "users.reg");
        FileUserRegistry reg = open(file);
        User carol = reg.createUser("carol","","",false);
        reg.setCredentials(carol, credentials("carol","pw"));
        User dave = reg.createUser("dave","","",false);
        Group group = reg.createGroup("team","");
        Group gone = reg.createGroup("gone","");
        reg.addGroupMember(group, carol);
        reg.addGroupMember(group, dave);
        reg.addGroupMember(gone, carol);
        reg.setMemberName(group, "crew");
        reg.setMemberName(carol, "caroline");
        reg.removeGroupMember(group, carol);
        // Removing dave takes him out of team, and removing gone takes it from carol's groups, so
        // both counts below are zero.
        reg.removeUser(dave);
        reg.removeGroup(gone);
        assertEquals(0, reg.getGroupMembers(group,true).length);
        assertEquals(0, reg.getGroupsFor(carol,true).length);

        FileUserRegistry again = open(file);
        // The password stays with the user after renaming, so the new name logs in with the old
        // password.
        assertEquals("caroline",
            again.authenticate(credentials("caroline","pw")).getName());
        assertNull(again.getGroup("team"));
        assertNull(again.getUser("dave"));
        Group crew = again.getGroup("crew");
        assertNotNull(crew);
        assertEquals(0, again.getGroupMembers(crew,true).length);
        assertEquals(0, again.getGroupsFor(again.getUser("caroline"),true).length);
    }

    @Test
    public void passwordsAreSaltedAndOldHashesStillWork()
        throws Exception
    {
        FileUserRegistry reg = open(new File(tmp.getRoot(), "users.reg"));
        User erin = reg.createUser("erin","","",false);
        User fred = reg.createUser("fred","","",false);
        reg.setCredentials(erin, credentials("erin","same"));
        reg.setCredentials(fred, credentials("fred","same"));
        String hash = reg.getCredentials(erin).getProperty(UserRegistry.PROPERTY_PASS);
        // Equal passwords giving different stored values shows that a per-user salt is mixed into
        // the hash.
        assertFalse(hash.equals(
            reg.getCredentials(fred).getProperty(UserRegistry.PROPERTY_PASS)));
        assertSame(erin, reg.authenticate(credentials("erin","same")));

        // An unsalted Base64 SHA-1 digest, loaded directly as stored credentials, is expected to
        // still verify.
        String oldHash = java.util.Base64.getEncoder().encodeToString(
            java.security.MessageDigest.getInstance("SHA").digest("same".getBytes("UTF-8")));
        reg.loadCredentials(fred, credentials("fred", oldHash));
        assertSame(fred, reg.authenticate(credentials("fred","same")));
        assertRefused(reg, "fred", "other");
    }

    @Test
    public void failedSaveKeepsTheFile()
        throws Exception
    {
        File file = new File(tmp.getRoot(), "users.reg");
        FileUserRegistry reg = open(file);
        User gina = reg.createUser("gina","","",false);
        // 70000 one-byte characters exceed the 65535-byte limit of DataOutputStream.writeUTF, so
        // saving this description fails with UTFDataFormatException.
        char[] tooLong = new char[70000];
        java.util.Arrays.fill(tooLong, 'x');
        try
        {
            reg.setMemberDescription(gina, new String(tooLong));
            fail("saved a description longer than the file format holds");
        }
        catch(java.io.UTFDataFormatException e)
        {
        }
        // The failed save must leave the earlier saved state readable, with gina still in it.
        assertNotNull(open(file).getUser("gina"));
    }

    @Test(expected = StreamCorruptedException.class)
    public void wrongMagicIsRefused()
        throws Exception
    {
        File file = new File(tmp.getRoot(), "bad.reg");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The header is read as an int magic then an int version; a magic off by one must make
        // opening throw.
        out.writeInt(FileUserRegistry.UREG_FORMAT_MAGIC + 1);
        out.writeInt(FileUserRegistry.UREG_VERSION);
        out.close();
        open(file);
    }
}
