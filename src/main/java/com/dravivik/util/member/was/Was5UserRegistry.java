/*
 * Adapts a WebSphere registry object, reached only by reflection, to the UserRegistry interface.
 * The object is supplied once through initialize(Object), either by the public constructor or by a
 * subclass after the protected one. Its class is used to look up checkPassword and
 * getGroupsForUser on first use, and the Method objects are kept for later calls. authenticate and
 * getGroupsFor build fresh user and group objects with id 0 on every call, and nothing is cached,
 * so isGroupMember compares group names rather than instances. Errors thrown inside the WebSphere
 * object are logged and rethrown as SecurityException.
 */
package com.dravivik.util.member.was;

import com.dravivik.util.member.AbstractMember;
import com.dravivik.util.member.DefaultGroup;
import com.dravivik.util.member.DefaultUser;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.Member;
import com.dravivik.util.member.User;
import com.dravivik.util.member.UserRegistry;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implementation of the UserRegistry for Websphere 5 by IBM.
 */
public class Was5UserRegistry
implements UserRegistry
{
    //******************************************************************//
    // Constants                                                        //
    //******************************************************************//

    public static final String WAS_NT_USER_REGISTRY_CLASS = "com.ibm.ws.security.registry.nt.NTRegistryImpl";
    /**
     * Class names loaded through Was5ClassLoader. Was5LocalUserRegistry picks one of them by
     * operating system, and the Unix name also serves as the probe that decides whether a separate
     * loader is needed.
     */
    public static final String WAS_UNIX_USER_REGISTRY_CLASS = "com.ibm.ws.security.registry.unix.UnixRegistryImpl";

    //******************************************************************//
    // Instance Members                                                 //
    //******************************************************************//

    private boolean initialized = false;
    /**
     * The WebSphere registry instance that every call goes to; set once by initialize(Object).
     */
    private Object wasUserRegistry;
    private Class wasUserRegistryClass;
    /**
     * Looked up lazily from wasUserRegistryClass and then reused.
     */
    private Method methodCheckPassword;
    private Method methodGetGroupsForUser;

    private static final Logger logger = Logger.getLogger(Was5UserRegistry.class.getName());

    //******************************************************************//
    // Inner Classes                                                    //
    //******************************************************************//

    protected class WasUser
    extends DefaultUser
    {
        public WasUser(int id, String name) {
            super(id, name);
        }
        /**
         * Re-declaring the inherited protected setters makes them callable from this enclosing
         * class, which lives in a different package from DefaultUser.
         */
        protected void setEmail(String email) {
            super.setEmail(email);
        }
        protected void setRevoked(boolean revoked) {
            super.setRevoked(revoked);
        }
    }

    protected class WasGroup
    extends DefaultGroup
    {
        public WasGroup(int id, String name) {
            super(id, name);
        }
        /**
         * Same reason as in WasUser: these overrides expose DefaultGroup's protected members to
         * this registry.
         */
        protected void addMember(AbstractMember m) {
            super.addMember(m);
        }
        protected Iterator getMembers() {
            return super.getMembers();
        }
        protected boolean isMember(Member m) {
            return super.isMember(m);
        }
        protected void removeMember(AbstractMember m) {
            super.removeMember(m);
        }
        protected void setCreatedMillis(long createdMillis) {
            super.setCreatedMillis(createdMillis);
        }
        protected void setDescription(String description) {
            super.setDescription(description);
        }
        protected void setName(String name) {
            super.setName(name);
        }
    }

    //******************************************************************//
    // Initialization Methods                                           //
    //******************************************************************//

    protected Was5UserRegistry() {
        initialized = false;
    }

    /**
     * Takes the WebSphere registry object directly; any later initialize(Object) call on the
     * result throws.
     */
    public Was5UserRegistry(Object userRegistry) {
        this();
        initialize(userRegistry);
    }

    //******************************************************************//
    // UserRegistry Methods                                             //
    //******************************************************************//

    /**
     * Authenticate the credentials and return the corresponding User
     * object.
     *
     * @throws Exception if the password does not match
     * @throws SecurityException if an error occurs
     */
    public User authenticate(Properties credentials)
    throws Exception
    {
        if (methodCheckPassword == null) {
            // getDeclaredMethod requires checkPassword to be declared on the registry's own class
            // with two String parameters.
            methodCheckPassword = wasUserRegistryClass.getDeclaredMethod("checkPassword", new Class[]{String.class, String.class});
        }
        String user = credentials.getProperty(PROPERTY_USER);
        String pass = credentials.getProperty(PROPERTY_PASS);
        logger.fine("checking password for user: " + user);
        String fullName = null;
        try {
            // The returned String is taken as the user's full name; a null or empty result counts
            // as a failed login.
            fullName = (String) methodCheckPassword.invoke(wasUserRegistry, new Object[]{user, pass});
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            logger.log(Level.SEVERE, cause.getMessage(), cause);
            // The wrapper's text becomes the message, while the underlying cause goes only to the
            // log.
            throw new SecurityException(""+e);
        }
        if (fullName == null || fullName.length() < 1) {
            throw new Exception("Authentication failed: rc=" + fullName);
        }
        logger.fine("User authenticated successfully: " + user + " = " + fullName);

        // create User object and initialize its properties
        int uid = 0;
        // The id is always 0 and the object is not stored, so two logins for one name give two
        // distinct User objects.
        WasUser wasUser = new WasUser(uid, user);
        wasUser.setEmail(null);
        wasUser.setRevoked(false);
        return wasUser;
    }

    /**
     * Get groups which contain the user.
     * Returns a non-null array.
     */
    public Group[] getGroupsFor(Member member, boolean recursive)
    throws Exception
    {
        // TODO: handle recursive?
        if (methodGetGroupsForUser == null) {
            // Same declared-method rule as checkPassword: getGroupsForUser must be declared on the
            // registry's own class with one String parameter.
            methodGetGroupsForUser = wasUserRegistryClass.getDeclaredMethod("getGroupsForUser", new Class[]{String.class});
        }
        String userName = member.getName();
        String[] groupNames;
        try {
            groupNames = (String[]) methodGetGroupsForUser.invoke(wasUserRegistry, new Object[]{userName});
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            logger.log(Level.SEVERE, cause.getMessage(), cause);
            throw new SecurityException(""+e);
        }
        int num = groupNames.length;
        Group[] groups = new Group[num];
        for (int c = 0; c < groups.length; c++) {
            int id = 0;
            String name = getGroupName(groupNames[c]);
            WasGroup wasGroup = new WasGroup(id, name);
            // member must be an AbstractMember or this cast throws ClassCastException; each group
            // built here lists only this one member.
            wasGroup.addMember((AbstractMember) member);
            groups[c] = wasGroup;
        }
        return groups;
    }

    /**
     * Get a member by name.
     * Returns null is no such member exits.
     */
    public Member getMember(String name)
    throws Exception
    {
        throw new UnsupportedOperationException("TODO get member: " + name);
    }

    /**
     * Get a user by name.
     * Returns null is no such user exits.
     */
    public User getUser(String name)
    throws Exception
    {
        return (User) getMember(name);
    }

    /**
     * Get a group by name.
     * Returns null is no such group exits.
     */
    public Group getGroup(String name)
    throws Exception
    {
        return (Group) getMember(name);
    }

    /**
     * Check if the specified member exists.
     */
    public boolean isMember(Member member)
    throws Exception
    {
        throw new UnsupportedOperationException("TODO check exists: " + member);
    }

    /**
     * Check if the agent is a memeber of the specified group.
     */
    public boolean isGroupMember(Group group, Member member)
    throws Exception
    {
        String groupName = group.getName();
        // Asks WebSphere for the groups on every call and matches by name, since the groups built
        // there are new objects each time.
        Group[] groups = getGroupsFor(member, true);
        for (int c = 0; c < groups.length; c++) {
            if (groups[c].getName().equals(groupName)) return true;
        }
        return false;
    }

    /**
     * Get the members of a group.
     * Returns a non-null array.
     */
    public Member[] getGroupMembers(Group group, boolean recursive)
    throws Exception
    {
        throw new UnsupportedOperationException("TODO");
    }

    protected String getGroupName(String group)
    throws Exception
    {
        int len = group.length();
        int x = group.indexOf('/');
        // Example: "DOMAIN\Admins" has no slash, so the backslash test yields "Admins"; "a/b/c" is
        // cut at the first slash and gives "b/c"; a separator in the last position, as in "x/", is
        // not cut and the name comes back whole.
        if (x >= 0 && x + 1 < len) return group.substring(x + 1);
        x = group.indexOf('\\');
        if (x >= 0 && x + 1 < len) return group.substring(x + 1);
        return group;
    }

    //******************************************************************//
    // Initialization Methods                                           //
    //******************************************************************//

    /**
     * Does nothing here; subclasses set up the WAS registry instance.
     */
    public void initialize(Properties config)
    throws Exception
    {
        // interface method
    }

    /**
     * Synchronized one-time setup: a second call throws, so the wrapped registry cannot be swapped
     * once set.
     */
    protected synchronized void initialize(Object wasUserRegistry) {
        if (initialized) {
            throw new RuntimeException("User registry already initialized: " + this);
        }
        this.wasUserRegistry = wasUserRegistry;
        // Method lookups use the object's runtime class, which belongs to whatever loader created
        // it.
        wasUserRegistryClass = wasUserRegistry.getClass();
        initialized = true;
    }

}
