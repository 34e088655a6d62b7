// Stands in for the host: the Jabber protocol bundle's activator and its names.
package net.java.dalvinix.communicator.impl.protocol.jabber;

public class JabberActivator
{
    /**
     * What a group chat status message says a member did (its first comma-separated field).
     */
    public enum GroupMembershipAction
    {
        joined,
        left,
        banned
    }
}
