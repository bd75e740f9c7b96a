package com.dravivik.util.member;

import java.util.Properties;

/**
*  A repository for users and their credentials.
*/

public interface UserRegistry
{
//  Credentials properties.
    public static final String PROPERTY_USER = "user";
    /**
     * Keys shared by stored credentials and the properties passed to authenticate. The stored pass
     * entry holds the hashed text; the supplied one holds the plain password. Both must carry the
     * same user value for a match.
     */
    public static final String PROPERTY_PASS = "pass";

//  Initialize the registry.
    public void initialize(Properties config)
        throws Exception;



//  Authenticates a user and returns the user object.
    public User authenticate(Properties credentials)
        throws Exception;



//  Returns a member.
    public Member getMember(String name)
        throws Exception;

//  Returns a user.
    public User getUser(String name)
        throws Exception;

//  Returns a group.
    public Group getGroup(String name)
        throws Exception;

//  Returns true if this is a member of this registry.
    public boolean isMember(Member member)
        throws Exception;



//  Returns groups for member.
    public Group[] getGroupsFor(Member member, boolean recursive)
        throws Exception;

//  Returns the members of the specified group.
    public Member[] getGroupMembers(Group group, boolean recursive)
        throws Exception;

//  Returns true if a member is in the specified group.
    public boolean isGroupMember(Group group, Member member)
        throws Exception;
}
