/*
 * Keeps users and groups in memory, indexed by name, and holds each user's hashed credentials in a
 * second map keyed by the user object. Every change runs under the object lock, updates the maps
 * and the links between groups and members, then calls an abstract hook so a subclass can persist
 * the new state. Authentication finds the user by name, refuses revoked users or those without
 * credentials, and rehashes the given password with the stored salt. Group queries walk the links
 * recursively with a visited set, so groups that contain each other do not loop.
 */
package com.dravivik.util.member;

import com.dravivik.util.buffer.Base64Util;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
*  Abstract user registry implementation.
*/

public abstract class AbstractUserRegistry
    implements UserRegistry
{
    //--------------------------------------------------------------------------

    /**
    *  Member name to member mapping.
    */
    private Map members = new HashMap();
    /**
     * Credentials per registered user, with the password already hashed; filled by setCredentials
     * and loadCredentials and cleared by removeMember.
     */
    private Map credentials = new HashMap();

    /**
    *  PBKDF2 rounds of a salted password hash.
    */
    private static final int PASSWORD_HASH_ROUNDS = 600000;

    //--------------------------------------------------------------------------

    /**
    *  Creates the object.
    */
    public AbstractUserRegistry()
    {
    }

    //--------------------------------------------------------------------------
    //--------------------------------------------------------------------------

    public synchronized Member getMember(String name)
        throws Exception
    {
        return (Member) members.get(name);
    }

    /**
     * Null for an unknown name; a name held by a group makes the cast throw ClassCastException, as
     * a user's name does in getGroup.
     */
    public User getUser(String name)
        throws Exception
    {
        return (User) getMember(name);
    }

    public Group getGroup(String name)
        throws Exception
    {
        return (Group) getMember(name);
    }

    public synchronized Iterator getMembers()
        throws Exception
    {
        // The values are copied under the lock, so the caller iterates a snapshot that later
        // changes cannot disturb.
        return new ArrayList(members.values()).iterator();
    }

    protected int getMemberId(Member m)
        throws Exception
    {
        return ((AbstractMember)m).getId();
    }

    /**
     * A HashSet holds each group once however many paths reach it, and the array order is not
     * fixed. Example: user u in group A and A in group B gives {A} without recursion and {A, B}
     * with it.
     */
    public Group[] getGroupsFor(Member member, boolean recursive)
        throws Exception
    {
        HashSet groups = new HashSet();
        getGroupsFor(member,recursive,groups);
        Group[] rc = new Group[groups.size()];
        rc = (Group[]) groups.toArray(rc);
        return rc;
    }

    protected void getGroupsFor(Member member, boolean recursive, Set dstGroups)
    {
        AbstractMember m = (AbstractMember) member;
        Iterator i = m.getGroups();
        while(i.hasNext())
        {
            Group g = (Group) i.next();
            // add returns false for a group already collected, which skips it and stops recursion
            // when groups contain each other, e.g. A in B and B in A.
            if(dstGroups.add(g) && recursive)
            {
            //  Add groups for group.
                getGroupsFor(g,true,dstGroups);
            }
        }
    }

    /**
     * With recursion, members of nested groups are added and the nested groups themselves also
     * appear in the result.
     */
    public Member[] getGroupMembers(Group group, boolean recursive)
        throws Exception
    {
        HashSet set = new HashSet();
        getGroupMembers(group,recursive,set);
        Member[] rc = new Member[set.size()];
        rc = (Member[]) set.toArray(rc);
        return rc;
    }

    protected void getGroupMembers(Group group, boolean recursive, Set dstMembers)
        throws Exception
    {
        DefaultGroup g = (DefaultGroup) group;
        Iterator i = g.getMembers();
        while(i.hasNext())
        {
            Member m = (Member) i.next();
            if(dstMembers.add(m) && recursive && m instanceof Group)
            {
            //  Add members for group.
                getGroupMembers((Group)m,true,dstMembers);
            }
        }
    }

    /**
     * Matches by object identity, not by name, at any depth. Example: u in A and A in B, so
     * isGroupMember(B, u) meets A, recurses into it and returns true.
     */
    public boolean isGroupMember(Group group, Member member)
        throws Exception
    {
        HashSet loop = new HashSet();
        return isGroupMember(group,member,loop);
    }

    protected boolean isGroupMember(Group group, Member member, Set loop)
        throws Exception
    {
        DefaultGroup g = (DefaultGroup) group;
        Iterator i = g.getMembers();
        while(i.hasNext())
        {
            Member m = (Member) i.next();
            if(loop.add(m))
            {
                if(m==member)
                    return true;
                if(m instanceof Group)
                {
                    if(isGroupMember((Group)m,member,loop))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * The name is the map key, so a null name or one already in use throws before the map changes;
     * the hook runs only once the member is stored.
     */
    protected synchronized void addMember(Member member)
        throws Exception
    {
        String name = member.getName();
        if(name==null)
            throw new NullPointerException("name");
        if(members.containsKey(name))
            throw new Exception("Member already exists: "+name);
        members.put(name,member);

        memberAdded(member);
    }

    protected synchronized void removeMember(Member member)
        throws Exception
    {
        String name = member.getName();
        if(name==null)
            return;
        Object test = members.get(name);
        // Only the exact registered object is removed; another object that merely shares the name
        // is left alone.
        if(test==member)
        {
            members.remove(name);
            credentials.remove(member);
        //  Unlink the member from its groups and a group from its members.
            Group[] groups = getGroupsFor(member,false);
            for(int c=0;c<groups.length;c++)
                ((DefaultGroup)groups[c]).removeMember((AbstractMember)member);
            if(member instanceof Group)
            {
                // Copied to an array first because removeMember changes the group's member set,
                // and changing a HashSet while iterating it throws
                // ConcurrentModificationException.
                Member[] groupMembers = getGroupMembers((Group)member,false);
                for(int c=0;c<groupMembers.length;c++)
                    ((DefaultGroup)member).removeMember(
                        (AbstractMember)groupMembers[c]);
            }
        }

        memberRemoved(member);
    }

    public synchronized void setCredentials(User user, Properties properties)
        throws Exception
    {
        if(!isMember(user))
            throw new Exception("The specified user is not a member: "
                + user);

        Properties props = new Properties();
        props.putAll(properties);
        Properties cred = encryptCredentials(props);
        credentials.put(user,cred);

        credentialsChanged(user);
    }

    /**
     * Stores the value as given, without hashing or calling credentialsChanged, for credentials
     * that already hold a hash, such as those read back from storage.
     */
    protected void loadCredentials(User user, Properties cred)
        throws Exception
    {
        credentials.put(user,cred);
    }

    protected Properties getCredentials(User user)
        throws Exception
    {
        return (Properties) credentials.get(user);
    }

    /**
     * An unknown name, a group's name, missing credentials and a wrong password all give the same
     * message; only a revoked account gets its own.
     */
    public synchronized User authenticate(Properties properties)
        throws Exception
    {
        String userName = properties.getProperty(PROPERTY_USER);
        Member member = getMember(userName);
        if(member==null || !(member instanceof User))
            throw new SecurityException("Authentication failed for user: "
                +userName);
        User user = (User) member;
        if(user.isRevoked())
            throw new SecurityException("User account is revoked: "
                +userName);
        Properties cred  = getCredentials(user);
        if(cred==null)
            throw new SecurityException("Authentication failed for user: "
                +userName);
        if(checkCredentials(cred,properties))
            return user;
        else
            throw new SecurityException("Authentication failed for user: "
                +userName);
    }

    /**
     * cred is the stored form and cred2 the login, and both user names must match. The stored
     * password is split at its first '$' into a Base64 salt and a hash, the plain password is
     * rehashed with that salt and the whole strings are compared, so "S$H" matches only if
     * rehashing yields the same "S$H". A stored value without '$' is compared against the unsalted
     * form. Stored credentials lacking a user name never match.
     */
    protected boolean checkCredentials(Properties cred, Properties cred2)
        throws Exception
    {
        String user1 = cred.getProperty(PROPERTY_USER);
        if(user1!=null)
        {
            String user2 = cred2.getProperty(PROPERTY_USER);
            if(user2==null)
                return false;
            if(!user1.equals(user2))
                return false;
            String pass1 = cred.getProperty(PROPERTY_PASS);
            if(pass1==null)
                return false;
            String plain = cred2.getProperty(PROPERTY_PASS);
            if(plain==null)
                return false;
            int sep = pass1.indexOf('$');
            byte[] salt = sep<0 ? null
                : Base64Util.getDecoder().decode(pass1.substring(0,sep));
            String pass2 = encryptPassword(plain,salt);
            if(!pass1.equals(pass2))
                return false;
            return true;
        }
        return false;
    }

    /**
     * A fresh 16-byte random salt per call, so storing one password twice gives different strings;
     * checkCredentials recovers the salt from the stored prefix.
     */
    protected String encryptPassword(String plain)
        throws Exception
    {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return encryptPassword(plain,salt);
    }

    /**
    *  Hashes the password with PBKDF2 and the salt, stored as "salt$hash";
    *  a null salt gives the unsalted SHA-1 hash that older files hold.
    */
    protected String encryptPassword(String plain, byte[] salt)
        throws Exception
    {
        if(salt!=null)
        {
            // A 256-bit key gives 32 raw bytes; with a 16-byte salt, standard padded Base64 writes
            // 24 characters, the '$', then 44 characters.
            PBEKeySpec spec = new PBEKeySpec(plain.toCharArray(),salt,
                PASSWORD_HASH_ROUNDS,256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).getEncoded();
            return Base64Util.getEncoder().encodeToString(salt)+"$"
                +Base64Util.getEncoder().encodeToString(raw);
        }
        MessageDigest md = MessageDigest.getInstance("SHA");
        md.update(plain.getBytes("UTF-8"));
        byte[] raw = md.digest();
        return Base64Util.getEncoder().encodeToString(raw);
    }

    /**
     * Only the user name and password are kept, and missing either throws before anything is
     * stored.
     */
    protected Properties encryptCredentials(Properties props)
        throws Exception
    {
        Properties rc = new Properties();
        String user = props.getProperty(PROPERTY_USER);
        if(user==null)
            throw new Exception("Missing property: "+PROPERTY_USER);
        rc.put(PROPERTY_USER,user);

        String plain = props.getProperty(PROPERTY_PASS);
        if(plain==null)
            throw new Exception("Missing property: "+PROPERTY_PASS);
        String pass = encryptPassword(plain);
        rc.put(PROPERTY_PASS,pass);

        return rc;
    }

    protected boolean validatePassword(String password)
    {
        return true;
    }

    public boolean isMember(Member member)
        throws Exception
    {
        // The member must be the very object stored under its name, so a copy, or a member of
        // another registry with the same name, gives false.
        if(member==null)
            return false;
        String name = member.getName();
        if(name==null)
            return false;
        Object test = members.get(name);
        return test==member;
    }

    /**
     * Both sides must be registered; nesting that forms a cycle is accepted here, and the
     * recursive queries stop on it through their visited sets.
     */
    public synchronized void addGroupMember(Group g, Member m)
        throws Exception
    {
        DefaultGroup group = (DefaultGroup) g;
        if(!isMember(group))
            throw new Exception(
                "Unknown group: "+g);
        AbstractMember member = (AbstractMember) m;
        if(!isMember(member))
            throw new Exception(
                "Unknown member: "+member);
        group.addMember(member);

        groupMemberAdded(g,m);
    }

    public synchronized void removeGroupMember(Group g, Member m)
        throws Exception
    {
        DefaultGroup group = (DefaultGroup) g;
        if(!isMember(group))
            throw new Exception(
                "Unknown group: "+g);
        AbstractMember member = (AbstractMember) m;
        group.removeMember(member);

        groupMemberRemoved(g,m);
    }

    /**
     * A name already in use throws, even the member's own, e.g. renaming "a" to "a". The user name
     * inside stored credentials is updated too, since checkCredentials requires it to equal the
     * login name.
     */
    public synchronized void setMemberName(Member member, String name)
        throws Exception
    {
        AbstractMember m = (AbstractMember) member;
        String oldName = m.getName();
        Member old = getMember(oldName);
        if(old!=member)
            throw new Exception(
                "Invalid member: "+member);
        if(members.containsKey(name))
            throw new Exception(
                "Member already exists: "+name);
        members.remove(oldName);
        m.setName(name);
        members.put(name,m);
        Properties cred = (Properties) credentials.get(m);
        if(cred!=null)
            cred.setProperty(PROPERTY_USER,name);

        memberChanged(m);
    }

    public synchronized User createUser(
            String name, String descr, String email, boolean revoked)
        throws Exception
    {
        // A duplicate name only fails inside addMember, after the id is drawn, and then nothing is
        // stored.
        int id = generateMemberId();
        DefaultUser user = new DefaultUser(id,name);
        user.setDescription(descr);
        user.setEmail(email);
        user.setRevoked(revoked);
        addMember(user);
        return user;
    }

    public synchronized Group createGroup(String name, String descr)
        throws Exception
    {
        int id = generateMemberId();
        DefaultGroup group = new DefaultGroup(id,name);
        group.setDescription(descr);
        addMember(group);
        return group;
    }

    public synchronized void removeUser(User user)
        throws Exception
    {
        removeMember(user);
    }

    public synchronized void removeGroup(Group group)
        throws Exception
    {
        removeMember(group);
    }

    /**
     * Math.random() lies in [0,1), so the cast gives 0 to Integer.MAX_VALUE-1 and the +1 makes the
     * range 1 to Integer.MAX_VALUE; a candidate is redrawn while any registered member holds it,
     * and each try scans all members.
     */
    protected synchronized int generateMemberId()
        throws Exception
    {
        for(;;)
        {
            int id = (int) (Math.random()*Integer.MAX_VALUE) + 1;
            boolean ok = true;
            Iterator i = members.values().iterator();
            while(i.hasNext())
            {
                Member m = (Member) i.next();
                int x = getMemberId(m);
                if(x==id)
                {
                    ok = false;
                    break;
                }
            }
            if(ok)
                return id;
        }
    }

    public synchronized void setMemberDescription(Member member, String descr)
        throws Exception
    {
        ((AbstractMember)member).setDescription(descr);

        memberChanged(member);
    }

    public synchronized void setUserEmail(User user, String email)
        throws Exception
    {
        ((DefaultUser)user).setEmail(email);

        memberChanged(user);
    }

    public synchronized void setUserRevoked(User user, boolean revoke)
        throws Exception
    {
        ((DefaultUser)user).setRevoked(revoke);

        memberChanged(user);
    }

    /**
     * Hooks run after the in-memory change, still inside the synchronized method, so an exception
     * from one reaches the caller after the change has already taken effect.
     */
    protected abstract void memberAdded(Member member)
        throws Exception;

    protected abstract void memberChanged(Member member)
        throws Exception;

    protected abstract void memberRemoved(Member member)
        throws Exception;

    protected abstract void groupMemberAdded(Group group, Member member)
        throws Exception;

    protected abstract void groupMemberRemoved(Group group, Member member)
        throws Exception;

    protected abstract void credentialsChanged(User user)
        throws Exception;
}
