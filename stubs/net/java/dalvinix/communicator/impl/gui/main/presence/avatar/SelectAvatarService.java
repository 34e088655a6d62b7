// Stands in for the host: its service that lets the user choose an avatar.
package net.java.dalvinix.communicator.impl.gui.main.presence.avatar;

public interface SelectAvatarService
{
    /**
     * Shows the window in which the user chooses a new avatar.
     */
    void handleChooseAvatar();
}
