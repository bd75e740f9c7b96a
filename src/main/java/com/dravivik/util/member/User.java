package com.dravivik.util.member;

/**
*  A user represents an actual user of the system.
* 
*  @see UserRegistry
*/

public interface User
    extends Member
{
//  Return the email.
    public String getEmail();

//  Return true if the user is revoked.
    public boolean isRevoked();
}
