/*
 * Mutable holder that carries the dialog's typed name and pressed option back.
 */
package com.dramerio.vpn.ssh;

final class UserNameResult
{
	String userName;
	int status;

	UserNameResult(SshUserNamePrompter owner)
	{
	}
}
