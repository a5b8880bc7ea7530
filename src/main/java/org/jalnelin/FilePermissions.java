/*
 * Replaces the ACL of the file named by the first argument with a single entry that grants one
 * principal every ACL permission, then makes that principal the owner. The principal is the
 * current user, else SYSTEM, else the owner of a newly created temporary file. Any failure prints
 * one message.
 */
package org.jalnelin;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class FilePermissions
{
	/**
	 * Creates a scratch file in the working directory, reads its owner through the ACL view, and
	 * deletes it, so the result is whoever new files get by default.
	 */
	private static UserPrincipal getDefaultFileOwner() throws IOException
	{
		File tmp = new File("xno.tmpno");
		tmp.createNewFile();
		
		Path p = Paths.get("xno.tmpno");
		AclFileAttributeView view =  Files.getFileAttributeView(p ,AclFileAttributeView.class);
		UserPrincipal owner = view.getOwner();
		tmp.delete();
		return owner;
	}
	
	public static void main(String[] args)
	{
		// A missing argument or a missing file ends quietly with no message.
		if(args.length <= 0) return;
		try
		{
			File f = new File(args[0]);
			if(!f.exists()) return;
			
			Path path = Paths.get(args[0]);
			AclFileAttributeView view =  Files.getFileAttributeView( path ,AclFileAttributeView.class);
			UserPrincipalLookupService upls = path.getFileSystem().getUserPrincipalLookupService();
			
			UserPrincipal owner = null;
			try
			{
				// Each lookup failure is caught and turned into null so that the next fallback is
				// tried.
				owner = upls.lookupPrincipalByName(System.getProperty("user.name"));
			}
			catch (Exception e)
			{
				owner = null;
			}
			if(owner == null)
			{
				try
				{
					owner = upls.lookupPrincipalByName("SYSTEM");
				}
				catch (Exception e)
				{
					owner = null;
				}
			}
			if(owner == null)
			{
				// fall back to the owner of a freshly created temporary file
				try
				{
					owner = getDefaultFileOwner();
				}
				catch (Exception e)
				{
					owner = null;
				}
			}
			
			AclEntry.Builder builder =  AclEntry.newBuilder() ;
			Set<AclEntryPermission> perms = EnumSet.of(AclEntryPermission.APPEND_DATA,
					AclEntryPermission.DELETE, AclEntryPermission.DELETE_CHILD,
					AclEntryPermission.EXECUTE, AclEntryPermission.READ_ACL,
					AclEntryPermission.READ_ATTRIBUTES, AclEntryPermission.READ_DATA,
					AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.SYNCHRONIZE,
					AclEntryPermission.WRITE_ACL, AclEntryPermission.WRITE_ATTRIBUTES,
					AclEntryPermission.WRITE_DATA, AclEntryPermission.WRITE_NAMED_ATTRS,
					AclEntryPermission.WRITE_OWNER );
			builder.setPermissions(perms);
			// If every fallback failed, owner is null here, so building the entry throws and the
			// outer catch reports it.
			builder.setPrincipal(owner);
			builder.setType(AclEntryType.ALLOW);
			builder.setFlags(AclEntryFlag.NO_PROPAGATE_INHERIT);
			
			AclEntry entry = builder.build();
			// Setting a one-element list drops every existing entry, including inherited ones, so
			// only this principal keeps access.
			view.setAcl(Collections.singletonList(entry));
			// Ownership changes only after the ACL is written, so a failure here still leaves the
			// new ACL in place.
			view.setOwner(owner);
		}
		catch (Exception e)
		{
			System.out.println("Failed set permissions on: " + args[0]);
		}
	}
}
