package com.dravivik.util.member;

/**
*  A group represents a set of other groups and\or users.
* 
*  @see UserRegistry
*/

public interface Group
    extends Member
{
}
