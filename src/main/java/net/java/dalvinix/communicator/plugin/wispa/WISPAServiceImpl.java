/*
 * Turns a host notification into a call on one namespace handler. notify picks the namespace, then
 * matches the action and the runtime type of data to decide which handler method runs and with
 * what argument. Handlers come from the connector's map at each call, so the connector must be
 * started, since between its stop and the next start getHandler gives null. Combinations that
 * match no branch are dropped, with a warning only for contacts and for namespaces that have no
 * case.
 */
package net.java.dalvinix.communicator.plugin.wispa;

import java.util.List;

import net.java.dalvinix.communicator.plugin.eula.LegalDocumentType;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.processing.BrandingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.ContactsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.CoreNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.EventsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MeetingsNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.MessagingNamespaceHandler;
import net.java.dalvinix.communicator.plugin.wispa.processing.SettingsNamespaceHandler;
import net.java.dalvinix.communicator.service.calljump.CallData;
import net.java.dalvinix.communicator.service.commportal.ConnectionState;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPAMotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPANotion;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Routes what the host notifies to the handler of the namespace.
 */
public class WISPAServiceImpl implements WISPAService
{
    private static final Logger sLog = Logger.getLogger(WISPAServiceImpl.class);

    /**
     * Source of the handlers. It is typed as the abstract connector, so any AbstractAPIConnector
     * can back this service.
     */
    private final AbstractAPIConnector mConnector;

    public WISPAServiceImpl(AbstractAPIConnector connector)
    {
        mConnector = connector;
    }

    @Override
    public void notify(WISPANamespace namespace, WISPAAction action)
    {
        // Passes null data, which selects the null branch where one exists. For example, BRANDING
        // with DATA refreshes the service provider, MESSAGING with DATA sends the chat list, and
        // CORE with DATA reports the account updated.
        notify(namespace, action, null);
    }

    @Override
    public void notify(WISPANamespace namespace, WISPAAction action, Object data)
    {
        sLog.debug("Notify ", namespace, " ", action);
        // The namespace must not be null, since a switch on a null enum throws
        // NullPointerException.
        switch (namespace)
        {
            case CONTACTS:
                notifyContacts(action, data);
                break;
            case BRANDING:
                // Only DATA does anything here. Other actions are dropped silently, and so is data
                // that is neither null, a Boolean nor a List.
                if (action == WISPAAction.DATA)
                {
                    BrandingNamespaceHandler brandingHandler =
                        (BrandingNamespaceHandler) mConnector.getHandler(namespace);
                    if (data == null)
                    {
                        brandingHandler.notifyUpdateServiceProvider();
                    }
                    else if (data instanceof Boolean)
                    {
                        brandingHandler.notifyUpdateServiceProvider((Boolean) data);
                    }
                    else if (data instanceof List)
                    {
                        // The cast is unchecked, so a list holding other element types passes here
                        // and fails only where the handler reads an element.
                        @SuppressWarnings("unchecked")
                        List<LegalDocumentType> documentTypes = (List<LegalDocumentType>) data;
                        brandingHandler.notifyUpdateServiceProvider(documentTypes);
                    }
                }
                break;
            case MESSAGING:
                // Fetched before the action is checked, unlike the other cases. A null handler is
                // dereferenced only if one of the branches below runs.
                MessagingNamespaceHandler messagingHandler =
                    (MessagingNamespaceHandler) mConnector.getHandler(namespace);
                // Order matters. DATA with any non-null object updates one chat, so a ChatRoom
                // sent with DATA lands here and not in the MOTION branch, while DATA with null
                // sends the whole chat list.
                if (action == WISPAAction.DATA && data != null)
                {
                    messagingHandler.notifyUpdateChat(data);
                }
                else if (action == WISPAAction.DATA)
                {
                    messagingHandler.notifyChatList();
                }
                else if (action == WISPAAction.MOTION && data instanceof ChatRoom)
                {
                    messagingHandler.notifyDisplayGroupChat((ChatRoom) data);
                }
                break;
            case CORE:
                // The MOTION and NOTION branches each fetch the handler themselves; the DATA
                // branch fetches it once for its three sub-cases.
                if (action == WISPAAction.MOTION && data instanceof WISPAMotion)
                {
                    ((CoreNamespaceHandler) mConnector.getHandler(namespace)).notifyCoreMotion((WISPAMotion) data);
                }
                else if (action == WISPAAction.NOTION && data instanceof WISPANotion)
                {
                    ((CoreNamespaceHandler) mConnector.getHandler(namespace)).notifyCoreNotion((WISPANotion) data);
                }
                else if (action == WISPAAction.DATA)
                {
                    CoreNamespaceHandler coreHandler = (CoreNamespaceHandler) mConnector.getHandler(namespace);
                    // Dispatch is by the data's class. A ConnectionState reports connectivity, a
                    // CallData goes on as a plain Object to update remote calls, and null means
                    // the account changed; any other type under DATA is ignored.
                    if (data instanceof ConnectionState)
                    {
                        coreHandler.notifyConnectivityChanged((ConnectionState) data);
                    }
                    else if (data instanceof CallData)
                    {
                        coreHandler.notifyUpdateRemoteCalls(data);
                    }
                    else if (data == null)
                    {
                        coreHandler.notifyAccountUpdated();
                    }
                }
                break;
            case EVENTS:
                EventsNamespaceHandler eventsHandler =
                    (EventsNamespaceHandler) mConnector.getHandler(WISPANamespace.EVENTS);
                if (action == WISPAAction.MOTION && data instanceof WISPAMotion)
                {
                    eventsHandler.notifyEventsMotion((WISPAMotion) data);
                }
                else if (action == WISPAAction.NOTION && data instanceof WISPANotion)
                {
                    eventsHandler.notifyEventsNotion((WISPANotion) data);
                }
                break;
            case MEETINGS:
                // Only motions are forwarded for meetings, and every other action or data is
                // dropped.
                if (action == WISPAAction.MOTION && data instanceof WISPAMotion)
                {
                    ((MeetingsNamespaceHandler) mConnector.getHandler(namespace))
                        .notifyMeetingMotion((WISPAMotion) data);
                }
                break;
            case SETTINGS:
                // UPDATE forwards data as is, null included, and leaves its meaning to the
                // settings handler.
                if (action == WISPAAction.UPDATE)
                {
                    ((SettingsNamespaceHandler) mConnector.getHandler(namespace))
                        .notifyUpdateSettings(data);
                }
                break;
            default:
                // Reached by namespaces that have a handler but no case here, such as ANALYTICS or
                // USER, so notifying them only logs.
                sLog.warn("Nothing to notify on ", namespace, " for ", action);
        }
    }

    /**
     * Follows the same scheme as notify. DATA and DELETED need a MetaContact and MOTION needs a
     * WISPAMotion; anything else, including DATA with null, only logs a warning.
     */
    private void notifyContacts(WISPAAction action, Object data)
    {
        ContactsNamespaceHandler handler =
            (ContactsNamespaceHandler) mConnector.getHandler(WISPANamespace.CONTACTS);
        if (action == WISPAAction.DATA && data instanceof MetaContact)
        {
            handler.notifyUpdateContact((MetaContact) data);
        }
        else if (action == WISPAAction.DELETED && data instanceof MetaContact)
        {
            handler.notifyDeleteContact((MetaContact) data);
        }
        else if (action == WISPAAction.MOTION && data instanceof WISPAMotion)
        {
            handler.notifyContactsMotion((WISPAMotion) data);
        }
        else
        {
            sLog.warn("Nothing to notify on contacts for ", action);
        }
    }
}
