/*
 * Wraps a registry and forwards every UserRegistry method except initialize, so holders of the
 * facade cannot reach the create, remove or credential-changing methods of the registry behind it
 * through it.
 */
package com.dravivik.util.member;

import java.util.Properties;

public class UserRegistryFacade
    implements UserRegistry
{
    private UserRegistry registry;

    public UserRegistryFacade(UserRegistry registry)
    {
        this.registry = registry;
    }

    protected void dispose()
    {
        // After dispose every forwarding call throws NullPointerException, since the field is no
        // longer set.
        this.registry = null;
    }



    public User authenticate(Properties credentials)
        throws Exception
    {
        return registry.authenticate(credentials);
    }
 


    public Group getGroup(String name)
	throws Exception
    {
	return registry.getGroup(name);
    }

    public Group[] getGroupsFor(Member member, boolean recursive)
	throws Exception
    {
	return registry.getGroupsFor(member,recursive);
    }

    public Member getMember(String name)
	throws Exception
    {
	return registry.getMember(name);
    }

    public Member[] getGroupMembers(Group group, boolean recursive)
	throws Exception
    {
	return registry.getGroupMembers(group,recursive);
    }

    public User getUser(String name)
	throws Exception
    {
	return registry.getUser(name);
    }

    public boolean isMember(Member member)
	throws Exception
    {
	return registry.isMember(member);
    }



    public void initialize(Properties config)
	throws Exception
    {
	// Always refuses, since the facade only forwards to a registry that it does not set up.
	throw new UnsupportedOperationException();
    }

    public boolean isGroupMember(Group group, Member member)
	throws Exception
    {
	return registry.isGroupMember(group,member);
    }
}
