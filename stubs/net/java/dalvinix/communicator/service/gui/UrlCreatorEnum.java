// Stands in for the host: the web portal pages it opens in the browser.
package net.java.dalvinix.communicator.service.gui;

public enum UrlCreatorEnum
{
    SETTINGS,
    APPLICATIONS,
    GROUPS,
    CALL_MANAGER
}
