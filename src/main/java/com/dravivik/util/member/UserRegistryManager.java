/*
 * Declares listing, lookup, adding and removing of user registries by name, and names the key
 * "default" for the default registry.
 */
package com.dravivik.util.member;

public interface UserRegistryManager
{
    public static final String DEFAULT_USER_REGISTRY = "default";

    public String[] getUserRegistryNames();

    public UserRegistry getUserRegistry(String name)
        throws Exception;

    public void addUserRegistry(String name, UserRegistry reg)
        throws Exception;

    public void removeUserRegistry(String name)
        throws Exception;
}
