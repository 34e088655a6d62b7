package net.java.dalvinix.communicator.plugin.wispa.listener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens for changes to whether a contact is watched (notify when available), and notifies
 * WISPA of the meta contact that holds the contact as CONTACTS DATA.
 */
public class NotifyWhenAvailableListener implements ChangeListener
{
    private static final Logger sLog = Logger.getLogger(NotifyWhenAvailableListener.class);

    private final WISPAService mWISPAService;

    /**
     * Constructor
     *
     * @param service WISPA service
     */
    public NotifyWhenAvailableListener(WISPAService service)
    {
        mWISPAService = service;
    }

    /**
     * @param event its source is the Contact whose watching state changed
     */
    @Override
    public void stateChanged(ChangeEvent event)
    {
        // The source is taken to be a Contact; any other source throws ClassCastException here.
        Contact contact = (Contact) event.getSource();
        MetaContact metaContact =
            WISPAActivator.getMetaContactListService().findMetaContactByContact(contact);
        // A contact that no meta contact holds has nothing to push, so the change is dropped.
        if (metaContact == null)
        {
            sLog.warn("No meta contact holds the contact whose watching state changed");
            return;
        }
        mWISPAService.notify(WISPANamespace.CONTACTS, WISPAAction.DATA, metaContact);
    }
}
