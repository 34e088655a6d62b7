// Stands in for the host: its change password menu item, whose window shows nothing here.
package net.java.dalvinix.communicator.plugin.changepw;

import java.awt.Component;

import net.java.dalvinix.communicator.util.Logger;

public class ChangePasswordMenuItem implements ChangePasswordService
{
    private static final Logger sLog = Logger.getLogger(ChangePasswordMenuItem.class);

    public ChangePasswordMenuItem(Component parent, boolean passwordExpired)
    {
    }

    @Override
    public void showChangePassword()
    {
        sLog.info("Change password window asked for");
    }
}
