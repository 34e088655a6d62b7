/*
 * Forwards chat, group chat and file transfer events to the WISPA service, passing each event
 * object unchanged under the messaging namespace with the DATA action. Some handlers filter first:
 * received one-to-one messages from non-persistent contacts, subject changes that keep the same
 * value, and status changes whose old and new status compare equal are dropped. Other handlers set
 * up further listening. A created chat room gets this object as its property listener, and joining
 * a room adds it as that room's message listener. A created file transfer gets it as status and
 * progress listener, so later events for those objects reach the matching handlers here.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomCreatedListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageListener;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageListener;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Logger;

/**
 * Listens for incoming instant messages and notifies WISPA of events
 */
public class WISPAChatListener implements MessageListener,
										  ChatRoomMessageListener,
										  ChatRoomCreatedListener,
										  LocalUserChatRoomPresenceListener,
										  ChatRoomPropertyChangeListener,
										  FileTransferListener,
										  FileTransferStatusListener,
										  FileTransferProgressListener
{
	private static final Logger sLog = Logger.getLogger(WISPAChatListener.class);
	/**
	 * WISPA Service
	 */
	private static WISPAService sWISPAService;

	/**
	 * Every notify call in the class uses this namespace together with WISPAAction.DATA; no other
	 * action is sent from here.
	 */
	private static final WISPANamespace NAMESPACE = WISPANamespace.MESSAGING;

	/**
	 * Constructor
	 *
	 * @param service WISPA service
	 */
	public WISPAChatListener(WISPAService service)
	{
		// The target is held in a static field, so constructing another listener replaces the
		// service used by every existing instance as well.
		sWISPAService = service;
	}

	/**
	 * Handle received messages
	 */
	@Override
	public void messageReceived(MessageReceivedEvent evt)
	{
		// A null peer contact or a persistent one is forwarded, and a non-null contact whose
		// isPersistent returns false is dropped without logging; the null check comes first so
		// isPersistent is never called on null.
		if (evt.getPeerContact() == null || evt.getPeerContact().isPersistent())
		{
			sLog.debug("Notifying WISPA of new message");
			sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
		}
	}

	/**
	 * Handle text sent message delivered
	 */
	@Override
	public void messageDelivered(MessageDeliveredEvent evt)
	{
		sLog.debug("Notifying WISPA of new message");
		// Sent one-to-one messages are forwarded without the persistence check that received ones
		// go through.
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle message delivery failed
	 */
	@Override
	public void messageDeliveryFailed(MessageDeliveryFailedEvent evt)
	{
		sLog.warn("Message delivery failed event");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle group message received
	 */
	@Override
	public void messageReceived(ChatRoomMessageReceivedEvent evt)
	{
		sLog.debug("Notifying WISPA of new group chat message");
		// Group messages arrive here only from rooms this object was added to as message listener,
		// which localUserPresenceChanged does when the local user joins.
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle group message delivered
	 */
	@Override
	public void messageDelivered(ChatRoomMessageDeliveredEvent evt)
	{
		sLog.debug("Notifying WISPA of new group chat message");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle group message delivery failed
	 */
	@Override
	public void messageDeliveryFailed(ChatRoomMessageDeliveryFailedEvent evt)
	{
		sLog.warn("Group message delivery failed event");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle local user joined or left chat room
	 */
	@Override
	public void localUserPresenceChanged(LocalUserChatRoomPresenceChangeEvent evt)
	{
		sLog.debug("Notifying WISPA of chat room local join/leave event");
		// Any event type other than LOCAL_USER_JOINED counts as leaving and removes the room's
		// message listener; the listener change happens before WISPA is notified.
		if (evt.getEventType() == LocalUserChatRoomPresenceChangeEvent.LOCAL_USER_JOINED)
		{
			evt.getChatRoom().addMessageListener(this);
		}
		else
		{
			evt.getChatRoom().removeMessageListener(this);
		}
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
	}

	/**
	 * Handle chat room property change
	 */
	@Override
	public void chatRoomPropertyChanged(ChatRoomPropertyChangeEvent evt)
	{
		// The debug line is written for every property change, including ones that are then not
		// forwarded.
		sLog.debug("Notifying WISPA of group chat subject update");
		// Only forward subject change if new value is different then old value
		if (evt.getPropertyName().equals(ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT)
			&& !evt.getNewValue().equals(evt.getOldValue()))
		{
			// Other property names are ignored entirely, and the comparison uses equals, so old
			// "123" to new "abc" is forwarded while "abc" to "abc" is not.
			sWISPAService.notify(NAMESPACE, WISPAAction.DATA, evt);
		}
	}

	/**
	 * This method is called whenever a new chat room has been created.
	 */
	@Override
	public void chatRoomCreated(ChatRoomCreatedEvent evt)
	{
		// Creation itself is not reported to WISPA; adding the property listener is what lets
		// later subject changes for this room reach chatRoomPropertyChanged.
		sLog.debug("Adding listener for new chat room");
		ChatRoom chatRoom = evt.getChatRoom();
		chatRoom.addPropertyChangeListener(this);
	}

	/**
	 * Called when there is a file transfer request
	 */
	@Override
	public void fileTransferRequestReceived(FileTransferRequestEvent event)
	{
		// The four request callbacks (received, thumbnail update, rejected, canceled) all forward
		// the same event type without any checks.
		sLog.debug("Notifying WISPA of new file transfer request");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	@Override
	public void statusChanged(FileTransferStatusChangeEvent event)
	{
		sLog.debug("Notifying WISPA of file transfer status change");
		// An event whose old and new status compare equal, for example 5 and 5, sends nothing,
		// while 5 to 6 is forwarded.
		if (event.getOldStatus() == event.getNewStatus())
		{
			// Filter out duplicate status changes
			return;
		}
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	/**
	 * Called when there is a file transfer request thumbnail update
	 */
	@Override
	public void fileTransferRequestThumbnailUpdate(FileTransferRequestEvent event)
	{
		sLog.debug("Notifying WISPA of file transfer thumbnail update");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	/**
	 * Called when there is a file transfer created
	 */
	@Override
	public void fileTransferCreated(FileTransferCreatedEvent event)
	{
		sLog.debug("Notifying WISPA of file transfer created");
		// Listen for status and progress updates of the new transfer
		FileTransfer fileTransfer = event.getFileTransfer();
		// Both registrations come before the notify so that the transfer's later status and
		// progress events are routed to statusChanged and progressChanged here.
		fileTransfer.addStatusListener(this);
		fileTransfer.addProgressListener(this);
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	/**
	 * Called when there is a file transfer rejected
	 */
	@Override
	public void fileTransferRequestRejected(FileTransferRequestEvent event)
	{
		sLog.debug("Notifying WISPA of file transfer rejected");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	/**
	 * Called when there is a file transfer request canceled
	 */
	@Override
	public void fileTransferRequestCanceled(FileTransferRequestEvent event)
	{
		sLog.debug("Notifying WISPA of file transfer cancelled");
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}

	@Override
	public void progressChanged(FileTransferProgressEvent event)
	{
		// Progress events are forwarded without logging or filtering, so every progress update
		// becomes one notify call.
		sWISPAService.notify(NAMESPACE, WISPAAction.DATA, event);
	}
}
