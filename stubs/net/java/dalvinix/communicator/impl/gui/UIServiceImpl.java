// Stands in for the host: its user interface service, whose windows show nothing here.
package net.java.dalvinix.communicator.impl.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.util.Logger;

public class UIServiceImpl implements UIService
{
    private static final Logger sLog = Logger.getLogger(UIServiceImpl.class);

    @Override
    public void showBugReport()
    {
        sLog.info("Bug report window asked for");
    }

    @Override
    public void bringToFront()
    {
        sLog.info("Main window brought to front");
    }

    @Override
    public void showChatHistory(MetaContact metaContact)
    {
        sLog.info("Chat history window asked for");
    }

    @Override
    public void showChatHistory(String address)
    {
        sLog.info("Chat history window asked for");
    }

    @Override
    public void showGroupChatHistory(ChatRoom chatRoom)
    {
        sLog.info("Group chat history window asked for");
    }

    @Override
    public void showNewGroupChatWindow()
    {
        sLog.info("New group chat window asked for");
    }

    @Override
    public void showUpdateGroupChatSubjectWindow(ChatRoom chatRoom)
    {
        sLog.info("Group chat subject window asked for");
    }

    @Override
    public void showAddChatParticipantsDialog(ChatRoom chatRoom)
    {
        sLog.info("Add chat participants dialog asked for");
    }

    @Override
    public void showRemoveDialog(MetaContact metaContact, ChatRoomMember member)
    {
        sLog.info("Remove chat participant dialog asked for");
    }

    @Override
    public void showLeaveDialog(ChatRoom chatRoom)
    {
        sLog.info("Leave group chat dialog asked for");
    }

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
