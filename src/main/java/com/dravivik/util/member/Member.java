package com.dravivik.util.member;

/**
 * The name is the registry key. AbstractUserRegistry requires it to be non-null and unique.
 */
public interface Member
{
//  Return the unique name of the member.
    public String getName();

//  Return the description for this member.
    public String getDescription();

//  Return the time of creation for this member.
    public long getCreatedMillis();

//  Return true if this is a group.
    public boolean isGroup();
}
