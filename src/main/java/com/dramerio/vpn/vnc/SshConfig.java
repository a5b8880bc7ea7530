package com.dramerio.vpn.vnc;

/**
 * The settings of an SSH connection; SshUserNamePrompter fills in the user name when none is set.
 */
public class SshConfig
{
	public String userName = "";
}
