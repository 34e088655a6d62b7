// Stands in for the host: the enhanced call manager's status bar; nothing is shown.
package net.java.dalvinix.communicator.plugin.callmanager.ecm;

public class ECMStatusBar
{
}
