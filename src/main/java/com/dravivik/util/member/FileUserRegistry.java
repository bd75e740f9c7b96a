/*
 * Persists the registry to one binary file through DataOutput: every change hook rewrites the
 * whole file, while loading adds members with ignoreSave set so the partly rebuilt registry is not
 * written back mid-read. initialize must run first, since it sets the file every save writes to;
 * it loads an existing file or creates one holding a single user named after the user.name system
 * property with an empty password. A save writes a sibling ".tmp" file and then moves it over the
 * real one.
 */
package com.dravivik.util.member;

import com.dravivik.util.Data;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StreamCorruptedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
*  User registry implementation that stores data in a file.
*/

public class FileUserRegistry
    extends AbstractUserRegistry
{
    //--------------------------------------------------------------------------

    public static final int UREG_FORMAT_MAGIC = 2122549511;
    /**
     * With the magic number and the version, the end tag brackets the file; readFileUserRegistry
     * throws StreamCorruptedException when any of them differs.
     */
    public static final int UREG_END_TAG = -1871240193;
    public static final int UREG_VERSION = 0;

    //--------------------------------------------------------------------------

    public static final String PROPERTY_USER_REGISTRY_FILE
        = "user.registry.file";

    /**
     * A relative name, which initialize resolves against the process working directory.
     */
    public static final String DEFAULT_USER_REGISTRY_FILENAME = "mm.members";

    //--------------------------------------------------------------------------

    /**
    *  Config initialization flag.
    */
    private boolean initialized = false;

    /**
    *  File name.
    */
    private File registryFile;

    /**
    *  Ignore changes when updating from file.
    */
    private boolean ignoreSave = false;

    //--------------------------------------------------------------------------

    private static final Logger logger
        = Logger.getLogger(FileUserRegistry.class.getName());

    //--------------------------------------------------------------------------

    /**
    *  Uninitialized constructor.
    */
    public FileUserRegistry()
        throws Exception
    {
        // Leaves the registry file null; initialize(Properties) must be called before any change,
        // since every hook saves to that file.
        initialized = false;
    }

    /**
    *  Creates a user registry with the specified registry file.
    */
    public FileUserRegistry(File file)
        throws Exception
    {
        initialize(file);
    }

    protected File getRegistryFile()
    {
        return registryFile;
    }

    protected void setRegistryFile(File registryFile)
    {
        this.registryFile = registryFile;
    }

    /**
     * Each hook rewrites the entire file; ignoreSave is true only while readFileUserRegistry is
     * rebuilding members, when a write would store a half-loaded registry.
     */
    protected void memberAdded(Member member)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected void memberChanged(Member member)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected void memberRemoved(Member member)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected void groupMemberAdded(Group group, Member member)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected void groupMemberRemoved(Group group, Member member)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected void credentialsChanged(User user)
        throws Exception
    {
        if(!ignoreSave)
            saveFileUserRegistry();
    }

    protected synchronized void saveFileUserRegistry()
        throws Exception
    {
    //  Write a file beside it first, so that a failed save keeps the old file.
        File tmp = new File(registryFile.getPath()+".tmp");
        FileOutputStream fout = new FileOutputStream(tmp);
        DataOutputStream dout = new DataOutputStream(fout);
        try
        {
            writeFileUserRegistry(dout);
        }
        finally
        {
            // The streams are closed before the move so the temporary file is complete when it
            // replaces the old one; if writing throws, the move is skipped and the old file stays.
            dout.close();
            fout.close();
        }
        Files.move(tmp.toPath(),registryFile.toPath(),
            StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Layout: magic, version, user count, then per user the id, name, creation time, description,
     * email, revoked flag and credentials; then group count and per group the id, name, creation
     * time, description and the ids of its direct members; then the end tag. Members inside groups
     * are stored as ids because one member can belong to many groups.
     */
    protected void writeFileUserRegistry(DataOutput dout)
        throws Exception
    {
        dout.writeInt(UREG_FORMAT_MAGIC);
        dout.writeInt(UREG_VERSION);

        ArrayList groups = new ArrayList();
        ArrayList users = new ArrayList();

        Iterator i = getMembers();
        while(i.hasNext())
        {
            Member member = (Member) i.next();
            // Users and groups are split so all users are written, and later read, before any
            // group record.
            if(member instanceof User)
                users.add(member);
            else
            if(member instanceof Group)
                groups.add(member);
            else
                throw new Exception(
                    "Unknown member type: "+member);
        }

        int numUsers = users.size();
        dout.writeInt(numUsers);
        for(int c=0;c<numUsers;c++)
        {
            User user = (User) users.get(c);
            dout.writeInt(getMemberId(user));
            dout.writeUTF(user.getName());
            dout.writeLong(user.getCreatedMillis());
            dout.writeUTF(user.getDescription());
            dout.writeUTF(user.getEmail());
            dout.writeBoolean(user.isRevoked());
            // Copied into a fresh Properties, empty when the user has none, so a user without
            // credentials is written with a count of zero.
            Properties cred = getCredentials(user);
            Properties copy = new Properties();
            if(cred!=null)
                copy.putAll(cred);
            writeCredentials(copy,dout);
        }

        int numGroups = groups.size();
        dout.writeInt(numGroups);
        for(int c=0;c<numGroups;c++)
        {
            Group group = (Group) groups.get(c);
            dout.writeInt(getMemberId(group));
            dout.writeUTF(group.getName());
            dout.writeLong(group.getCreatedMillis());
            dout.writeUTF(group.getDescription());

            Member[] groupMembers = getGroupMembers(group,false);
            int n = groupMembers==null?0:groupMembers.length;
            dout.writeInt(n);
            for(int x=0;x<n;x++)
            {
                int mid = getMemberId(groupMembers[x]);
                dout.writeInt(mid);
            }
        }

        dout.writeInt(UREG_END_TAG);
    }

    protected void writeCredentials(Properties cred, DataOutput out)
        throws Exception
    {
	// Writes the entry count and then each key and value as a UTF string; String.valueOf turns any
	// non-string value into text, so it reads back as a string.
	int num = cred.size();
	out.writeInt(num);
	Iterator i = cred.entrySet().iterator();
	while(i.hasNext())
	{
	    Map.Entry entry = (Map.Entry) i.next();
	    out.writeUTF(String.valueOf(entry.getKey()));
	    out.writeUTF(String.valueOf(entry.getValue()));
	}
    }

    /**
     * The streams are closed in finally even when reading fails part way.
     */
    protected synchronized void loadFileUserRegistry()
        throws Exception
    {
        FileInputStream fin = new FileInputStream(registryFile);
        DataInputStream din = new DataInputStream(fin);
        try
        {
            readFileUserRegistry(din);
        }
        finally
        {
            din.close();
            fin.close();
        }
    }

    protected synchronized void readFileUserRegistry(DataInput din)
        throws Exception
    {
        int magic = din.readInt();
        if(magic!=UREG_FORMAT_MAGIC)
            throw new StreamCorruptedException(
                "Invalid user registry magic: "+magic
                    +" != "+UREG_FORMAT_MAGIC);
        int ver = din.readInt();
        if(ver!=UREG_VERSION)
            throw new StreamCorruptedException(
                "Invalid user registry version: "+ver
                    +" != "+UREG_VERSION);

        // Ids read here are mapped to their new objects in memberMap so the group records below
        // can refer to members by id.
        int numUsers = din.readInt();
        HashMap memberMap = new HashMap();
        for(int c=0;c<numUsers;c++)
        {
            int id = din.readInt();
            String name = din.readUTF();
            long created = din.readLong();
            String descr = din.readUTF();
            String email = din.readUTF();
            boolean revoked = din.readBoolean();
            Properties cred = readCredentials(din);
            DefaultUser user = new DefaultUser(id,name);
            user.setCreatedMillis(created);
            user.setDescription(descr);
            user.setEmail(email);
            user.setRevoked(revoked);
            try
            {
                // Set so the memberAdded hook of addMember does not save while the registry is
                // only partly loaded; the finally resets it even if addMember throws, e.g. on a
                // duplicate name.
                ignoreSave = true;
                addMember(user);
                memberMap.put(Data.toInteger(id),user);
                loadCredentials(user,cred);
            }
            finally
            {
                ignoreSave = false;
            }
        }

        int numGroups = din.readInt();
        ArrayList theGroups = new ArrayList();
        ArrayList theGroupMemberIds = new ArrayList();
        for(int c=0;c<numGroups;c++)
        {
            int id = din.readInt();
            String name = din.readUTF();
            long created = din.readLong();
            String descr = din.readUTF();
            int numGroupMembers = din.readInt();
            // The member ids are only kept here; they are linked in a second pass because a group
            // may list a group whose record comes later in the file.
            int[] mids = new int[numGroupMembers];
            for(int x=0;x<numGroupMembers;x++)
                mids[x] = din.readInt();
            DefaultGroup group = new DefaultGroup(id,name);
            group.setCreatedMillis(created);
            group.setDescription(descr);
            try
            {
                ignoreSave = true;
                addMember(group);
                theGroups.add(group);
                theGroupMemberIds.add(mids);
                memberMap.put(Data.toInteger(id),group);
            }
            finally
            {
                ignoreSave = false;
            }
        }

        for(int c=0;c<numGroups;c++)
        {
            Group group = (Group) theGroups.get(c);
            int[] mids = (int[]) theGroupMemberIds.get(c);
            for(int x=0;x<mids.length;x++)
            {
                int mid = mids[x];
                Member member = (Member) memberMap.get(Data.toInteger(mid));
                // Ids with no matching user or group are skipped rather than failing the load.
                if(member!=null)
                {
                    try
                    {
                        ignoreSave = true;
                        // addGroupMember is used instead of DefaultGroup.addMember so each link is
                        // checked against the registry, with ignoreSave keeping its hook from
                        // saving.
                        addGroupMember(group,member);
                    }
                    finally
                    {
                        ignoreSave = false;
                    }
                }
            }
        }

        // Read last, after every record, so a file whose counts do not match its contents ends on
        // the wrong value here.
        int endTag = din.readInt();
        if(endTag!=UREG_END_TAG)
            throw new StreamCorruptedException(
                "Invalid user registry end tag: "+endTag
                    +" != "+UREG_END_TAG);
    }

    /**
     * Mirror of writeCredentials: a count followed by that many UTF key and value pairs.
     */
    protected Properties readCredentials(DataInput in)
        throws Exception
    {
	Properties cred = new Properties();
	int num = in.readInt();
	for(int c=0;c<num;c++)
	{
	    String key = in.readUTF();
	    String value = in.readUTF();
	    cred.put(key,value);
	}
	return cred;
    }

    public void initialize(Properties config)
        throws Exception
    {
        // Without the property, the default name is resolved against the working directory; either
        // path is made absolute before use.
        String registryFilePath = config.getProperty(PROPERTY_USER_REGISTRY_FILE);
        if(registryFilePath==null)
        {
            File f = new File(DEFAULT_USER_REGISTRY_FILENAME);
            registryFilePath = f.getAbsolutePath();
        }

        File file = new File(registryFilePath);
        file = file.getAbsoluteFile();

        initialize(file);
    }

    protected void initialize(File file) 
        throws Exception
    {
        // The flag is set before loading, so a second call throws even when the first one failed
        // while reading the file.
        if(initialized)
            throw new Exception(
                "User registry already initialized: " + this);

        logger.fine("User registry file: "
            + file);
        setRegistryFile(file);

        initialized = true;

        if(file.exists())
        {
            loadFileUserRegistry();
        }
        else
        {
        //  Create new user registry.
            logger.fine("Creating system user-registry: "+file);
            // The new file is written by the hooks of createUser and setCredentials, the second
            // save holding the user's hashed empty password.
            String userName = System.getProperty("user.name");
            logger.fine("Registering default user: "+userName);
            User user = createUser(userName,"","",false);
            Properties cred = new Properties();
            cred.setProperty(PROPERTY_USER,userName);
            cred.setProperty(PROPERTY_PASS,"");
            setCredentials(user,cred);
        }
    }
}
