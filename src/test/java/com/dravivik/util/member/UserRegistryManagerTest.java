/*
 * Tests that the manager keeps one registry per name and that the facade forwards authentication
 * but refuses setup calls. Both tests build FileUserRegistry through its File constructor and use
 * it without calling initialize.
 */
package com.dravivik.util.member;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Properties;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UserRegistryManagerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void managerHoldsNamedRegistries()
        throws Exception
    {
        UserRegistryManager manager = new DefaultUserRegistryManager();
        // The file does not exist yet in the fresh temporary folder.
        UserRegistry reg = new FileUserRegistry(new File(tmp.getRoot(), "a.reg"));
        manager.addUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY, reg);
        assertArrayEquals(new String[] {UserRegistryManager.DEFAULT_USER_REGISTRY},
            manager.getUserRegistryNames());
        assertSame(reg,
            manager.getUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY));
        // A second registry under a taken name must fail, and the check after it shows the first
        // registry stays registered.
        try
        {
            manager.addUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY,
                new FileUserRegistry(new File(tmp.getRoot(), "b.reg")));
            fail("second registry under one name");
        }
        catch(Exception e)
        {
        }
        assertSame(reg,
            manager.getUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY));
        // After removal the name resolves to null and the name list is empty.
        manager.removeUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY);
        assertNull(manager.getUserRegistry(UserRegistryManager.DEFAULT_USER_REGISTRY));
        assertEquals(0, manager.getUserRegistryNames().length);
    }

    @Test
    public void facadeAuthenticatesAndRefusesInitialize()
        throws Exception
    {
        FileUserRegistry reg = new FileUserRegistry(new File(tmp.getRoot(), "a.reg"));
        User erin = reg.createUser("erin","","",false);
        reg.setCredentials(erin, FileUserRegistryTest.credentials("erin","pw"));
        UserRegistry facade = new UserRegistryFacade(reg);
        // The facade hands back the very user object of the wrapped registry.
        assertSame(erin,
            facade.authenticate(FileUserRegistryTest.credentials("erin","pw")));
        try
        {
            // initialize is expected to throw UnsupportedOperationException, so a facade cannot
            // reconfigure the registry behind it.
            facade.initialize(new Properties());
            fail("facade initialized");
        }
        catch(UnsupportedOperationException e)
        {
        }
    }
}
