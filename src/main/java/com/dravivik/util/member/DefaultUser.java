/*
 * Adds an email and a revoked flag to the base member; the setters are protected, so code outside
 * this package and its subclasses changes them only through registry methods.
 */
package com.dravivik.util.member;

/**
*  Default user for user registry.
*/

public class DefaultUser
    extends AbstractMember
    implements User
{
    /**
    *  User email.
    */
    private String email = "";

    /**
    *  Revoked flag.
    */
    private boolean revoked;

    //--------------------------------------------------------------------------

    /**
    *  Creates the user.
    */
    public DefaultUser(int id, String name)
    {
        super(id);
        setName(name);
    }

    public String getEmail()
    {
        return email;
    }

    protected void setEmail(String email)
    {
        this.email = email;
    }

    /**
     * authenticate refuses a user whose flag is set even when the password matches.
     */
    public boolean isRevoked()
    {
        return revoked;
    }

    protected void setRevoked(boolean revoked)
    {
        this.revoked = revoked;
    }

    public final boolean isGroup()
    {
        return false;
    }
}
