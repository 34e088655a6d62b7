/*
 * Turns each contact list event into a WISPA notification in the CONTACTS namespace. A removed
 * meta contact is sent with DELETED. Every other event, including changes to a single protocol
 * contact, goes through notifyUpdated and is sent as DATA carrying the whole meta contact the
 * event concerns. For protocol contact events that is the parent meta contact, so the front end
 * always gets whole meta contacts and never a single protocol contact.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactAvatarUpdateEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactListListener;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens for changes to the contact list and notifies WISPA of them: a removed meta contact as
 * CONTACTS DELETED, every other change as CONTACTS DATA with the meta contact it concerns.
 */
public class WISPAContactListListener implements MetaContactListListener
{
    private static final Logger sLog = Logger.getLogger(WISPAContactListListener.class);

    /**
     * One namespace serves both actions, so DELETED and DATA for the same meta contact arrive in
     * the same place on the front end.
     */
    private static final WISPANamespace NAMESPACE = WISPANamespace.CONTACTS;

    private final WISPAService mWISPAService;

    /**
     * Constructor
     *
     * @param service WISPA service
     */
    public WISPAContactListListener(WISPAService service)
    {
        mWISPAService = service;
    }

    @Override
    public void metaContactAdded(MetaContactEvent evt)
    {
        sLog.debug("Meta contact added");
        notifyUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactRemoved(MetaContactEvent evt)
    {
        sLog.debug("Meta contact removed");
        // The only path that sends DELETED; it bypasses notifyUpdated and carries the meta contact
        // that was removed.
        mWISPAService.notify(NAMESPACE, WISPAAction.DELETED, evt.getSourceMetaContact());
    }

    @Override
    public void metaContactModified(MetaContactModifiedEvent evt)
    {
        notifyUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactRenamed(MetaContactRenamedEvent evt)
    {
        notifyUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactMoved(MetaContactMovedEvent evt)
    {
        notifyUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void metaContactAvatarUpdated(MetaContactAvatarUpdateEvent evt)
    {
        notifyUpdated(evt.getSourceMetaContact());
    }

    @Override
    public void protoContactAdded(ProtoContactEvent evt)
    {
        // Protocol contact events are reported through their parent: the parent meta contact is
        // pushed again as it is now, with the new protocol contact included.
        notifyUpdated(evt.getParent());
    }

    @Override
    public void protoContactRemoved(ProtoContactEvent evt)
    {
        // A removed protocol contact does not delete anything on the front end; its parent meta
        // contact is pushed again without it.
        notifyUpdated(evt.getParent());
    }

    @Override
    public void protoContactMoved(ProtoContactEvent evt)
    {
        notifyUpdated(evt.getParent());
    }

    @Override
    public void protoContactModified(ProtoContactEvent evt)
    {
        notifyUpdated(evt.getParent());
    }

    /**
     * Every handler here except removal ends in this one DATA call, so changing what an update
     * sends needs only this method.
     */
    private void notifyUpdated(MetaContact metaContact)
    {
        mWISPAService.notify(NAMESPACE, WISPAAction.DATA, metaContact);
    }
}
