/*
 * Fills an empty SSH user name in a config by running a modal input dialog on the Swing event
 * thread and waiting for it to close. The dialog writes its typed text and pressed button into a
 * shared result object, which is read back here.
 */
package com.dramerio.vpn.ssh;

import com.selranex.socketjw.DomainConverter;
import com.dramerio.vpn.VpnException;
import com.dramerio.vpn.vnc.SshConfig;

import java.lang.reflect.InvocationTargetException;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public final class SshUserNamePrompter
{
	final JFrame frame;
	private String userName = "";
	
	public SshUserNamePrompter(JFrame frame)
	{
		this.frame = frame;
	}
	
	public final int fillUserName(SshConfig config) throws VpnException
	{
		if (DomainConverter.isEmpty(config.userName))
			config.userName = this.promptUserName();
		return 0;
	}
	
	private String promptUserName() throws VpnException
	{
		UserNameResult result = new UserNameResult(this);
		try
		{
			SwingUtilities.invokeAndWait(new UserNameDialogTask(this, result));
		}
		catch (InterruptedException e)
		{
		}
		catch (InvocationTargetException e)
		{
		}
		// Status holds the pressed option, and only OK (0) passes, so Cancel or a closed dialog
		// throws.
		if (result.status != 0)
			throw new VpnException("No Ssh User Name entered");
		return result.userName;
	}

	public final String getUserName() {
		return userName;
	}
}
