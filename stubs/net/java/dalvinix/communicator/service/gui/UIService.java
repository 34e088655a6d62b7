// Stands in for the host: its user interface service.
package net.java.dalvinix.communicator.service.gui;

public interface UIService
{
    void showBugReport();
}
