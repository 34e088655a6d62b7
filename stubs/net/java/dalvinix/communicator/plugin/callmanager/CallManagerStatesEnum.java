// Stands in for the host: the top levels of the business call manager.
package net.java.dalvinix.communicator.plugin.callmanager;

public enum CallManagerStatesEnum
{
    DEFAULT,
    DND
}
