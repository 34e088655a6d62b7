// Stands in for the host: its user interface service.
package net.java.dalvinix.communicator.service.gui;

public interface UIService
{
    /**
     * @return the settings window
     */
    ConfigurationContainer getConfigurationContainer();

    void showCallParkWindow();

    /**
     * Opens the web page in the browser.
     */
    void showBrowserService(UrlCreatorEnum url);
}
