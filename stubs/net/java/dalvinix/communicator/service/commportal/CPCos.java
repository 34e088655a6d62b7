// Stands in for the host: the class of service the CommPortal server gives the user.
package net.java.dalvinix.communicator.service.commportal;

public interface CPCos
{
    SubscribedMashups getSubscribedMashups();

    boolean getMessagingAllowed();

    boolean getIchAllowed();

    /**
     * @return the incoming call handling service level, such as "ecm" or "icm"
     */
    String getIchServiceLevel();

    boolean getBCMSubscribed();

    boolean getClickToDialEnabled();

    boolean getClickToDialRemoteEnabled();

    /**
     * The mashups the user is subscribed to.
     */
    interface SubscribedMashups
    {
        boolean isCallJumpAllowed();
    }
}
