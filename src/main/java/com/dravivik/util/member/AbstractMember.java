package com.dravivik.util.member;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
*  Base of users and groups: id, name, description, creation time and
*  the groups the member is in.
*/

public abstract class AbstractMember
    implements Member
{
    /**
    *  Member id.
    */
    private int id;

    /**
    *  Member name.
    */
    private String name;

    /**
    *  Member description.
    */
    private String description = "";

    /**
    *  Time of creation.
    */
    private long createdMillis = System.currentTimeMillis();

    /**
    *  Set of groups that hold this member.
    */
    private Set groups = new HashSet();

    //--------------------------------------------------------------------------

    /**
    *  Creates the member.
    */
    public AbstractMember(int id)
    {
        // Name stays null until setName, so toString gives null until then.
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    public String getDescription()
    {
        return description;
    }

    protected void setDescription(String description)
    {
        this.description = description;
    }

    public long getCreatedMillis()
    {
        return createdMillis;
    }

    /**
     * Lets a stored time replace the construction time set by default.
     */
    protected void setCreatedMillis(long createdMillis)
    {
        this.createdMillis = createdMillis;
    }

    protected Iterator getGroups()
    {
        // Iterator over the live set: order is not fixed, and adding or removing groups while
        // iterating throws ConcurrentModificationException.
        return groups.iterator();
    }

    protected void addGroup(Group g)
    {
        // A set, so adding a group twice keeps one entry.
        groups.add(g);
    }

    protected void removeGroup(Group g)
    {
        groups.remove(g);
    }

    public String toString()
    {
        return name;
    }
}
