// Stands in for the host: the simple incoming call manager of the enhanced call manager.
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

public class SimpleICM
{
    /**
     * The profiles the user can pick.
     */
    public enum SimpleICMProfile
    {
        DEFAULT,
        DND
    }
}
