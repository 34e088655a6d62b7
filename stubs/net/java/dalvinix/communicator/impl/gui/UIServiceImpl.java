// Stands in for the host: its user interface service, whose windows show nothing here.
package net.java.dalvinix.communicator.impl.gui;

import java.util.Map;

import net.java.dalvinix.communicator.impl.contactlist.ContactImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactListServiceImpl;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.gui.ConfigurationContainer;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.gui.UrlCreatorEnum;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.PersonalContactDetails;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;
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

    /**
     * The add-contact window, accepted as it was filled in: the contact is saved to the contact
     * list. An empty window (no source contact) saves nothing.
     */
    @Override
    public void showAddUserWindow(SourceContact sourceContact)
    {
        sLog.info("Add contact window asked for");
        if (sourceContact == null)
        {
            return;
        }
        MetaContactListServiceImpl contactList =
            (MetaContactListServiceImpl) GuiActivator.getContactListService();
        MetaContactImpl metaContact = new MetaContactImpl(contactList);

        @SuppressWarnings("unchecked")
        Map<String, String> extra = (Map<String, String>) sourceContact.getData("ExtraDetails");
        if (extra != null)
        {
            metaContact.setNames(extra.get("firstName"), extra.get("lastName"), extra.get("nickname"));
            metaContact.setWork(extra.get("title"), extra.get("organization"), extra.get("location"));
        }
        for (ContactDetail phone : sourceContact.getContactDetails(ContactDetail.Category.Phone))
        {
            metaContact.addPhoneNumber(phoneDetail(phone));
        }
        for (ContactDetail email : sourceContact.getContactDetails(ContactDetail.Category.Email))
        {
            metaContact.addEmail(email.getDetail());
        }
        for (ContactDetail im : sourceContact.getContactDetails(ContactDetail.Category.InstantMessaging))
        {
            if (!im.getDetail().isEmpty())
            {
                metaContact.setIMContact(new ContactImpl(im.getDetail()));
            }
        }
        contactList.addMetaContact(metaContact);
    }

    private static ServerStoredDetails.GenericDetail phoneDetail(ContactDetail phone)
    {
        String number = phone.getDetail();
        if (phone.containsSubCategory(ContactDetail.SubCategory.Work))
        {
            return new ServerStoredDetails.WorkPhoneDetail(number);
        }
        else if (phone.containsSubCategory(ContactDetail.SubCategory.Home))
        {
            return new PersonalContactDetails.HomePhoneDetail(number);
        }
        else if (phone.containsSubCategory(ContactDetail.SubCategory.Mobile))
        {
            return new ServerStoredDetails.MobilePhoneDetail(number);
        }
        return new PersonalContactDetails.OtherPhoneDetail(number);
    }

    @Override
    public void showEditUserWindow(MetaContact metaContact)
    {
        sLog.info("Edit contact window asked for ", metaContact);
    }
}
