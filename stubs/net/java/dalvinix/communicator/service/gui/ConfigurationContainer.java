// Stands in for the host: the settings window, with one tab for each area.
package net.java.dalvinix.communicator.service.gui;

public interface ConfigurationContainer
{
    /**
     * Selects the tab of this title.
     */
    void setSelected(String title);

    void setVisible(boolean visible);
}
