package com.dramerio.vpn.vnc;

import javax.swing.JDialog;

/**
 * Makes the client's prompts show up: in front of other windows, centred on their owner (on the
 * screen when there is none).
 */
public final class DialogHelper
{
	private DialogHelper()
	{
	}

	public static void configure(JDialog dialog)
	{
		dialog.setAlwaysOnTop(true);
		dialog.setLocationRelativeTo(dialog.getOwner());
	}
}
