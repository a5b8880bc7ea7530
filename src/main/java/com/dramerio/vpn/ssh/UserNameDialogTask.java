/*
 * Builds and shows a modal OK/Cancel text-input dialog over the prompter's frame, then copies the
 * dialog's outcome into the shared result.
 */
package com.dramerio.vpn.ssh;

import com.dramerio.vpn.vnc.DialogHelper;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class UserNameDialogTask implements Runnable
{
	private UserNameResult result;
	private SshUserNamePrompter owner;

	UserNameDialogTask(SshUserNamePrompter owner, UserNameResult result)
	{
		this.owner = owner;
		this.result = result;
	}

	@Override
	public final void run()
	{
		final JOptionPane pane = new JOptionPane(
			"Please enter the user name for SSH connection:",
			JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		pane.setWantsInput(true);
		JDialog dialog = pane.createDialog(this.owner.frame, "SSH User Name");
		DialogHelper.configure(dialog);
		// setVisible blocks until the modal dialog closes, so the reads below see the user's final
		// input and choice.
		dialog.setVisible(true);
		this.result.userName = pane.getInputValue() != null ? (String) pane.getInputValue() : "";
		// A null value is recorded as Cancel so that the caller rejects it, just as a null input
		// becomes an empty name.
		this.result.status = pane.getValue() != null ? ((Integer) pane.getValue()).intValue() : JOptionPane.CANCEL_OPTION;
		dialog.dispose();
	}
}
