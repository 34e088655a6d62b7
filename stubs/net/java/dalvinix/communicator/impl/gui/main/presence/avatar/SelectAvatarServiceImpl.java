// Stands in for the host: the avatar chooser, whose window is not shown.
package net.java.dalvinix.communicator.impl.gui.main.presence.avatar;

import net.java.dalvinix.communicator.util.Logger;

public class SelectAvatarServiceImpl implements SelectAvatarService
{
    private static final Logger sLog = Logger.getLogger(SelectAvatarServiceImpl.class);

    @Override
    public void handleChooseAvatar()
    {
        sLog.info("Choose avatar window shown");
    }
}
