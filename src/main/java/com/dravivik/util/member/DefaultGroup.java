/*
 * Holds a group's direct members in a HashSet and keeps the reverse link in step by calling
 * addGroup or removeGroup on each member it gains or loses; null members are ignored.
 */
package com.dravivik.util.member;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
*  Default group for user registry.
*/

public class DefaultGroup
    extends AbstractMember
    implements Group
{
    /**
    *  Set of members.
    */
    private Set members;

    //--------------------------------------------------------------------------

    /**
    *  Creates the object.
    */
    public DefaultGroup(int id, String name)
    {
        super(id);
        setName(name);
        members = new HashSet();
    }

    /**
     * Returns a live iterator over the set, so callers that change membership while iterating must
     * copy first, as the registry's removeMember does.
     */
    protected Iterator getMembers()
    {
        return members.iterator();
    }

    protected void addMember(AbstractMember m)
    {
        if(m!=null)
        {
            members.add(m);
            m.addGroup(this);
        }
    }

    protected void removeMember(AbstractMember m)
    {
        if(m!=null)
        {
            members.remove(m);
            m.removeGroup(this);
        }
    }

    protected boolean isMember(Member m)
    {
        return members.contains(m);
    }


    public final boolean isGroup()
    {
        return true;
    }
}
