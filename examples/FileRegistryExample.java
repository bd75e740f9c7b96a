/*
 * Opens or creates the registry file named by the first argument and makes sure the given user
 * exists and belongs to an "examples" group. It then checks the password through a facade over the
 * registry held by the manager. Changes go straight to the FileUserRegistry, while the login goes
 * through the facade, so one registry object is reached both ways.
 */
import com.dravivik.util.member.DefaultUserRegistryManager;
import com.dravivik.util.member.FileUserRegistry;
import com.dravivik.util.member.Group;
import com.dravivik.util.member.User;
import com.dravivik.util.member.UserRegistry;
import com.dravivik.util.member.UserRegistryFacade;
import com.dravivik.util.member.UserRegistryManager;

import java.util.Properties;

/**
*  Opens a file user registry, adds a user and a group holding it when they
*  are not there yet, then authenticates the user through a read-only facade.
*
*  java -cp target/classes examples/FileRegistryExample.java FILE USER PASSWORD
*/

public class FileRegistryExample
{
    public static void main(String[] args)
        throws Exception
    {
        if(args.length!=3)
        {
            System.err.println("usage: FileRegistryExample FILE USER PASSWORD");
            // Exit status 2 marks a usage error, before any registry file is touched.
            System.exit(2);
        }
        Properties config = new Properties();
        config.setProperty(FileUserRegistry.PROPERTY_USER_REGISTRY_FILE, args[0]);
        FileUserRegistry registry = new FileUserRegistry();
        registry.initialize(config);

        UserRegistryManager manager = new DefaultUserRegistryManager();
        manager.addUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY, registry);

        Properties cred = new Properties();
        cred.setProperty(UserRegistry.PROPERTY_USER, args[1]);
        cred.setProperty(UserRegistry.PROPERTY_PASS, args[2]);
        // An existing user keeps the password already stored, so a later run with a different
        // password is refused below rather than changing it.
        User user = registry.getUser(args[1]);
        if(user==null)
        {
            user = registry.createUser(args[1], "Example user", "", false);
            registry.setCredentials(user, cred);
        }
        Group group = registry.getGroup("examples");
        if(group==null)
            group = registry.createGroup("examples", "Users added by the example");
        // Checked first so a rerun does not add the same member twice.
        if(!registry.isGroupMember(group, user))
            registry.addGroupMember(group, user);

        UserRegistry facade = new UserRegistryFacade(
            manager.getUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY));
        try
        {
            User authenticated = facade.authenticate(cred);
            System.out.println("Authenticated: " + authenticated);
            // Passing true asks for nested groups as well as direct ones.
            Group[] groups = facade.getGroupsFor(authenticated, true);
            for(int c=0;c<groups.length;c++)
                System.out.println("  member of: " + groups[c]);
        }
        catch(SecurityException e)
        {
            // A refused login arrives as a SecurityException; any other exception leaves main.
            System.out.println("Refused: " + e.getMessage());
        }
    }
}
