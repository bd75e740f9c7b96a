/*
 * Authenticates users through a named JAAS login configuration and keeps, in memory, the users and
 * groups that successful logins reveal. initialize must run first to fix the configuration name.
 * authenticate then passes the credentials to a JaasCallbackHandler, logs in, and splits the
 * Subject's principals into one user and its groups. It records these in four maps keyed by name.
 * The lookup methods answer only from those maps, so a user or group is known only after a login
 * that reported it, and every map read or write happens under the registry's lock.
 */
package com.dravivik.util.member.jaas;

import com.dravivik.util.member.DefaultGroup;
import com.dravivik.util.member.DefaultUser;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.Member;
import com.dravivik.util.member.User;
import com.dravivik.util.member.UserRegistry;

import java.security.Principal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

public class JaasUserRegistry
implements UserRegistry {

    //******************************************************************//
    // Constants                                                        //
    //******************************************************************//

    public static final String PROPERTY_JAAS_NAME = "jaas.name";

    //******************************************************************//
    // Instance Members                                                 //
    //******************************************************************//

    private String jaasName = null;
    /**
     * Id counter shared by users and groups alike, starting at 1; see nextId.
     */
    private int nextId = 1;
    /**
     * Maps a user name to the User built at that name's most recent login.
     */
    private Map users = new HashMap();
    /**
     * Maps a group name to the Group built at the most recent login that reported it.
     */
    private Map groups = new HashMap();
    /**
     * Maps a group name to a List of Users added by logins; the lists are only appended to, so a
     * name that logs in twice appears twice, as two separate User objects.
     */
    private Map groupMembers = new HashMap();
    /**
     * Maps a user name to the List of Groups from that user's most recent login.
     */
    private Map userGroups = new HashMap();

    private static final Logger logger = Logger.getLogger(JaasUserRegistry.class.getName());

    //******************************************************************//
    // Test Methods                                                     //
    //******************************************************************//

    public static void main(String[] args) {
        try {
            // set path to jaas config file
            final String propKey = "java.security.auth.login.config";
            // Setting java.security.auth.login.config tells the default JAAS configuration where
            // to read its entries, so it has to happen before the first LoginContext is created.
            final String configPath = "/jaas-test.config";
            System.setProperty(propKey, configPath);
            JaasUserRegistry reg = new JaasUserRegistry();
            Properties props = new Properties();
            // "TestNT" names the entry in that file which the login will use.
            props.put(PROPERTY_JAAS_NAME, "TestNT");
            reg.initialize(props);
            Properties cred = new Properties();
            cred.setProperty(PROPERTY_USER, "test");
            cred.setProperty(PROPERTY_PASS, "passwd");
            // A failed login surfaces here as an exception and is logged below as severe.
            User user = reg.authenticate(cred);
            logger.fine("User: " + user);
            Group[] userGroups = reg.getGroupsFor(user, true);
            logger.fine("Member of groups: " + userGroups.length);
            for (int i = 0; i < userGroups.length; i++) {
                logger.fine(" - " + userGroups[i]);
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
    }

    //******************************************************************//
    // Inititalization Methods                                          //
    //******************************************************************//

    /**
     * Constructor.
     */
    public JaasUserRegistry() {
    }

    //******************************************************************//
    // UserRegistry Methods                                             //
    //******************************************************************//

    /**
     * Inititalize the caching user registry.
     */
    public synchronized void initialize(Properties config)
    throws Exception
    {
        // A non-null jaasName marks the registry as set up; it is assigned only when the property
        // is present, so a call that fails on a missing entry leaves the registry free to be
        // initialized again.
        if (jaasName != null) {
            throw new Exception("JaasUserRegistry already initialized");
        }
        jaasName = config.getProperty(PROPERTY_JAAS_NAME);
        if (jaasName == null) {
            throw new Exception("Missing config entry: " + PROPERTY_JAAS_NAME);
        }
    }

    /**
     * Authenticate the specified agent.
     */
    public User authenticate(Properties credentials)
    throws Exception
    {
        String username = credentials.getProperty(PROPERTY_USER);
        String pass = credentials.getProperty(PROPERTY_PASS);
        // toCharArray gives a fresh array, which the finally block wipes through clear(); the
        // String held in credentials is left as it was.
        JaasCallbackHandler callbackHandler = new JaasCallbackHandler(username, pass.toCharArray());
        try {
            // The LoginContext looks up the configuration entry named jaasName; login() throws
            // when authentication fails, so the maps are not touched in that case.
            LoginContext context = new LoginContext(jaasName, callbackHandler);
            context.login();
            Subject subject = context.getSubject();
            if (subject == null) return null;
            Set principals = subject.getPrincipals();
            Principal userPrincipal = null;
            ArrayList groupPrincipals = new ArrayList();
            Iterator principalIterator = principals.iterator();
            while (principalIterator.hasNext()) {
                Principal p = (Principal) principalIterator.next();
                logger.fine("Principal: " + p.getName() + " = " + p.getClass() + " => " + p);
                // Group here is this library's Group type, so a principal implementing it is taken
                // as a group whatever its position in the set.
                if (p instanceof Group) {
                    groupPrincipals.add(p);
                    continue;
                }
                // Among the remaining principals, the first one the Set's iterator yields becomes
                // the user and the rest are treated as groups. Example: plain principals alice and
                // staff give user alice and group staff only when alice comes out first.
                if (userPrincipal == null) {
                    userPrincipal = p;
                } else {
                    groupPrincipals.add(p);
                }
            }
            // createUser and createGroup draw ids from nextId. On a first login reporting two
            // groups, the user gets 1 and the groups get 2 and 3, and every later login draws new
            // ids, even for names already known.
            User user = createUser(userPrincipal);
            String uname = user.getName();
            // Held while the maps change, as lookups hold it while they read them.
            synchronized (this) {
                // Replacing the entries means Users and Groups handed out before this login no
                // longer pass the identity checks in isMember, isGroupMember and getGroupsFor.
                users.put(uname, user);
                ArrayList groupList = new ArrayList();
                Iterator groupIterator = groupPrincipals.iterator();
                while (groupIterator.hasNext()) {
                    Principal groupPrincipal = (Principal) groupIterator.next();
                    String gname = groupPrincipal.getName();
                    Group group = createGroup(groupPrincipal);
                    groups.put(gname, group);
                    groupList.add(group);
                    List userList = (List) groupMembers.get(gname);
                    if (userList == null) {
                        userList = new ArrayList();
                        groupMembers.put(gname, userList);
                    }
                    userList.add(user);
                }
                userGroups.put(uname, groupList);
            }
            return user;
        } finally {
            // Runs on success and failure alike, so the password copy is wiped even when login
            // throws.
            callbackHandler.clear();
        }
    }

    /**
     * Synchronized so concurrent logins never receive the same id; final so that subclasses
     * overriding createUser or createGroup still share this one counter.
     */
    protected final synchronized int nextId() {
        return nextId++;
    }

    /**
     * Hook for subclasses to build their own User type; the name comes straight from the
     * principal.
     */
    protected User createUser(Principal p) {
        String userName = p.getName();
        return new DefaultUser(nextId(), userName);
    }

    protected Group createGroup(Principal p) {
        String groupName = p.getName();
        return new DefaultGroup(nextId(), groupName);
    }

    /**
     * Get a member by name.
     * Returns null is no such member exits.
     */
    public Member getMember(String name)
    throws Exception
    {
        // A name held by both a user and a group resolves to the user; each of the two lookups
        // takes the lock separately.
        User user = getUser(name);
        if (user != null) return user;
        return getGroup(name);
    }

    /**
     * Get a user by name.
     * Returns null is no such user exits.
     */
    public synchronized User getUser(String name)
    throws Exception
    {
        return (User) users.get(name);
    }

    /**
     * Get a group by name.
     * Returns null is no such group exits.
     */
    public synchronized Group getGroup(String name)
    throws Exception
    {
        return (Group) groups.get(name);
    }

    /**
     * Check if the specified user exists.
     */
    public boolean isMember(Member member)
    throws Exception
    {
        String name = member.getName();
        Member m = getMember(name);
        // Compares identity, not equality: true only for the very object this registry cached, so
        // a same-named User from an earlier login or from another registry gives false.
        return (member == m);
    }

    /**
     * Check if the agent is a memeber of the specified group.
     */
    public synchronized boolean isGroupMember(Group group, Member member)
    throws Exception
    {
        String gname = group.getName();
        Group g = getGroup(gname);
        // The group must be the cached instance for its name before its member list is consulted.
        if (g != group) return false;
        List userList = (List) groupMembers.get(gname);
        if (userList == null) return false;
        return userList.contains(member);
    }

    /**
     * Get groups which contain the user.
     * Returns a non-null array.
     */
    public synchronized Group[] getGroupsFor(Member member, boolean recursive)
    throws Exception
    {
        String uname = member.getName();
        User u = getUser(uname);
        // Only the exact cached User for this name gets groups; any other member, including a
        // group, yields an empty array.
        if (u != member) return new Group[0];
        List groupList = (List) userGroups.get(uname);
        if (groupList == null) return new Group[0];
        // Returns a new array, so callers can change it without touching the cache.
        return (Group[]) groupList.toArray(new Group[groupList.size()]);
    }

    /**
     * Get the members of a group.
     * Returns a non-null array.
     */
    public Member[] getGroupMembers(Group group, boolean recursive)
    throws Exception
    {
        throw new UnsupportedOperationException();
    }

    //******************************************************************//
    // Accesor Methods                                                  //
    //******************************************************************//

    protected final String getJaasName() {
        // Null until initialize has succeeded.
        return jaasName;
    }

}
