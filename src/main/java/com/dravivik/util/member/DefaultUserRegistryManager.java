/*
 * Keeps named registries in a HashMap under the object lock; names are unique, a null name or
 * registry is ignored without error, and removing an unknown name does nothing.
 */
package com.dravivik.util.member;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
*  Simple user registry manager implementation.
*/

public class DefaultUserRegistryManager
    implements UserRegistryManager
{
    private Map userRegistryMap = new HashMap();

    public DefaultUserRegistryManager()
    {
    }

    public synchronized String[] getUserRegistryNames()
    {
        Set keys = userRegistryMap.keySet();
        // Returns a new array copied from the keys, in HashMap order, which is not fixed.
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Null for a name that was never added.
     */
    public synchronized UserRegistry getUserRegistry(String name)
        throws Exception
    {
    //  Request user registry.
        return (UserRegistry) userRegistryMap.get(name);
    }

    public synchronized void addUserRegistry(String name, UserRegistry reg)
        throws Exception
    {
        if(name==null || reg==null)
            return;
        if(userRegistryMap.containsKey(name))
            throw new Exception(
                "User registry already exists: name=" + name);
        userRegistryMap.put(name,reg);
    }

    public synchronized void removeUserRegistry(String name)
        throws Exception
    {
        userRegistryMap.remove(name);
    }
}
