// Stands in for the host: the dialog that adds a chat account; nothing is shown.
package net.java.dalvinix.communicator.impl.gui.main.account;

import net.java.dalvinix.communicator.util.Logger;

public class NewAccountDialog
{
    private static final Logger sLog = Logger.getLogger(NewAccountDialog.class);

    public static void showNewAccountDialog()
    {
        sLog.info("New account dialog shown");
    }
}
