// Stands in for the host: a listener for changes of the user's display name and avatar.
package net.java.dalvinix.communicator.service.globaldisplaydetails.event;

public interface GlobalDisplayDetailsListener
{
    void globalDisplayNameChanged(GlobalDisplayNameChangeEvent event);

    void globalDisplayAvatarChanged(GlobalAvatarChangeEvent event);
}
