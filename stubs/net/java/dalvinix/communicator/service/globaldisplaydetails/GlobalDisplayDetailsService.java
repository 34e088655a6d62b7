// Stands in for the host: the user's own display name and avatar.
package net.java.dalvinix.communicator.service.globaldisplaydetails;

import net.java.dalvinix.communicator.service.globaldisplaydetails.event.GlobalDisplayDetailsListener;

import org.jitsi.service.resources.BufferedImageFuture;

public interface GlobalDisplayDetailsService
{
    /**
     * @return the user's avatar, or null if none is set
     */
    BufferedImageFuture getGlobalDisplayAvatar();

    /**
     * @return the user's display name, or the user's number if no name is set
     */
    String getGlobalDisplayNameOrNumber();

    void addGlobalDisplayDetailsListener(GlobalDisplayDetailsListener listener);
}
