// Stands in for the host: its user interface, whose windows and browser pages are not shown.
package net.java.dalvinix.communicator.impl.gui;

import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.util.Logger;

public class UIServiceImpl implements UIService
{
    private static final Logger sLog = Logger.getLogger(UIServiceImpl.class);

    private final ConfigurationContainer mConfigurationContainer = new ConfigurationContainer()
    {
        private String mSelected;

        @Override
        public void setSelected(String title)
        {
            mSelected = title;
        }

        @Override
        public void setVisible(boolean visible)
        {
            sLog.info("Settings window visible: ", visible, " at tab ", mSelected);
        }
    };

    @Override
    public ConfigurationContainer getConfigurationContainer()
    {
        return mConfigurationContainer;
    }

    @Override
    public void showCallParkWindow()
    {
        sLog.info("Call park window shown");
    }

    @Override
    public void showBrowserService(UrlCreatorEnum url)
    {
        sLog.info("Browser page shown: ", url);
    }
}
