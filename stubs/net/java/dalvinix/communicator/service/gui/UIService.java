// Stands in for the host: its user interface service, its windows and dialogs.
package net.java.dalvinix.communicator.service.gui;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;

public interface UIService
{
    void showBugReport();

    void bringToFront();

    void showChatHistory(MetaContact metaContact);

    void showChatHistory(String address);

    void showGroupChatHistory(ChatRoom chatRoom);

    void showNewGroupChatWindow();

    void showUpdateGroupChatSubjectWindow(ChatRoom chatRoom);

    void showAddChatParticipantsDialog(ChatRoom chatRoom);

    void showRemoveDialog(MetaContact metaContact, ChatRoomMember member);

    void showLeaveDialog(ChatRoom chatRoom);

    /**
     * @return the settings window
     */
    ConfigurationContainer getConfigurationContainer();

    void showCallParkWindow();

    /**
     * Opens the web page in the browser.
     */
    void showBrowserService(UrlCreatorEnum url);

    /**
     * Shows the add-contact window filled in from the source contact, or empty if it is null.
     */
    void showAddUserWindow(SourceContact sourceContact);

    void showEditUserWindow(MetaContact metaContact);
}
