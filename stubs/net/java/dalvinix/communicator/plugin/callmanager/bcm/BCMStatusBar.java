// Stands in for the host: the business call manager's status bar; nothing is shown.
package net.java.dalvinix.communicator.plugin.callmanager.bcm;

public class BCMStatusBar
{
}
