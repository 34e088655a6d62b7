// Stands in for the host: what it keeps before and while the user signs in.
package net.java.dalvinix.communicator.plugin.desktoputil;

public class PreLoginUtils
{
    /**
     * The Graph API access token the front end fetched, for creating meetings.
     */
    public static String currentGraphAPIToken;
}
