// Stands in for the host: its user interface service, whose windows show nothing here.
package net.java.dalvinix.communicator.impl.gui;

import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.util.Logger;

public class UIServiceImpl implements UIService
{
    private static final Logger sLog = Logger.getLogger(UIServiceImpl.class);

    @Override
    public void showBugReport()
    {
        sLog.info("Bug report window asked for");
    }
}
