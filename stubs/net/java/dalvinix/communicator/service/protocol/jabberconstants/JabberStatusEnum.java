// Stands in for the host: the names of the Jabber presence statuses.
package net.java.dalvinix.communicator.service.protocol.jabberconstants;

public class JabberStatusEnum
{
    public static final String OFFLINE = "Offline";

    public static final String AVAILABLE = "Available";

    public static final String IN_MEETING = "In a meeting";
}
