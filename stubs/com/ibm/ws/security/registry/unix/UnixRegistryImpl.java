/*
 * Plain stand-in for WebSphere 5's Unix local user registry, which only a
 * WebSphere install has. It is built into a jar under a WebSphere-like home
 * (target/was-home/lib) and loaded from there by Was5ClassLoader, as a real
 * install would be. Its users come from the Properties given to initialize,
 * one property a user:
 *
 *   was.user.NAME = PASSWORD:FULL NAME:GROUP,GROUP,...
 */
package com.ibm.ws.security.registry.unix;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class UnixRegistryImpl {

    public static final String USER_PROPERTY_PREFIX = "was.user.";

    /**
     * User name to {password, full name, comma-separated groups}.
     */
    private Map users = new HashMap();

    public UnixRegistryImpl() {
    }

    public void initialize(Properties config) {
        Iterator i = config.stringPropertyNames().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            if (!key.startsWith(USER_PROPERTY_PREFIX)) continue;
            String name = key.substring(USER_PROPERTY_PREFIX.length());
            users.put(name, config.getProperty(key).split(":", 3));
        }
    }

    /**
     * Returns the user's full name; throws when the user is unknown or the
     * password is wrong.
     */
    public String checkPassword(String user, String pass) throws Exception {
        String[] entry = (String[]) users.get(user);
        if (entry == null || !entry[0].equals(pass)) {
            throw new Exception("Password check failed for user: " + user);
        }
        return entry.length > 1 ? entry[1] : user;
    }

    public String[] getGroupsForUser(String user) throws Exception {
        String[] entry = (String[]) users.get(user);
        if (entry == null) {
            throw new Exception("Unknown user: " + user);
        }
        if (entry.length < 3 || entry[2].length() == 0) return new String[0];
        return entry[2].split(",");
    }
}
