/*
 * Unit tests for WISPAChatListener that drive its handlers with mocked events. Through a mocked
 * WISPAService they check whether each event is forwarded under the messaging namespace with the
 * DATA action. Each test gets a fresh listener and a static mock of ProtocolProviderActivator,
 * opened in setUp and closed in after, so the static stubs never leak between tests. Filtering is
 * covered by paired tests: a persistent against a non-persistent peer, and a subject that changes
 * against one that stays the same.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import net.java.dalvinix.communicator.impl.dns.DummyResourceService;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.globaldisplaydetails.GlobalDisplayDetailsService;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderActivator;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageDeliveredEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Answers;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestWISPAChatListener
{
	/**
	 * Rebuilt in every setUp; constructing it also overwrites the listener's static service field
	 * with this test's mock.
	 */
	private static WISPAChatListener sListener;

	@Mock
	WISPAService mWISPAService;

	/**
	 * These four are created with mock() in setUp rather than annotated, which still gives every
	 * test fresh instances.
	 */
	MessageReceivedEvent mReceivedEvent;
	MessageDeliveredEvent mDeliveredEvent;
	ChatRoomMessageReceivedEvent mGroupReceivedEvent;
	ChatRoomMessageDeliveredEvent mGroupDeliveredEvent;

	/**
	 * RETURNS_MOCKS makes getChatRoom return a mock instead of null, so the handler can add or
	 * remove its message listener on it without further stubbing.
	 */
	@Mock(answer = Answers.RETURNS_MOCKS)
	LocalUserChatRoomPresenceChangeEvent mLocalUserPresenceChangeEvent;

	@Mock
	ChatRoomPropertyChangeEvent mSubjectChangeEvent;

	@Mock
	FileTransferRequestEvent mFileTransferRequestEvent;

	@Mock
	FileTransferCreatedEvent mFileTransferCreatedEvent;

	@Mock
	FileTransferStatusChangeEvent mFileTransferStatusChangeEvent;

	@Mock
	FileTransfer mFileTransfer;

	/**
	 * Handed out by the static ProtocolProviderActivator stubs in setUp.
	 */
	@Mock
	GlobalDisplayDetailsService mGlobalDisplayDetailsService;

	@Mock
	MetaContactListService mMetaContactListService;

	private MockedStatic<ProtocolProviderActivator> protocolProviderActivatorMockedStatic;

	@BeforeEach
	public void setUp()
	{
		sListener = new WISPAChatListener(mWISPAService);
		// A static mock is active only on the current thread until closed, and opening a second
		// one for the same class on that thread fails, so the matching close in after is required.
		protocolProviderActivatorMockedStatic = Mockito.mockStatic(ProtocolProviderActivator.class);
		protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getGlobalDisplayDetailsService).thenReturn(mGlobalDisplayDetailsService);
		protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getContactListService).thenReturn(mMetaContactListService);
		protocolProviderActivatorMockedStatic.when(ProtocolProviderActivator::getResourceService).thenReturn(new DummyResourceService());
		mReceivedEvent = mock(MessageReceivedEvent.class);
		mDeliveredEvent = mock(MessageDeliveredEvent.class);
		mGroupReceivedEvent = mock(ChatRoomMessageReceivedEvent.class);
		mGroupDeliveredEvent = mock(ChatRoomMessageDeliveredEvent.class);
	}

	@AfterEach
	public void after()
	{
		protocolProviderActivatorMockedStatic.close();
	}

	@Test
	public void testSMSMessageReceived()
	{
		// A null peer contact takes the first branch of the listener's condition, so isPersistent
		// is never reached and the event is forwarded.
		when(mReceivedEvent.getPeerContact()).thenReturn(null);

		sListener.messageReceived(mReceivedEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mReceivedEvent);
	}

	@Test
	public void testMessageReceived()
	{
		Contact contact = mock(Contact.class);
		when(contact.isPersistent()).thenReturn(true);
		when(mReceivedEvent.getPeerContact()).thenReturn(contact);

		sListener.messageReceived(mReceivedEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mReceivedEvent);
	}

	@Test
	public void testMessageReceivedFromVolatile()
	{
		Contact contact = mock(Contact.class);
		// A non-null contact with isPersistent false is the one case the handler drops, so notify
		// must never be called.
		when(contact.isPersistent()).thenReturn(false);
		when(mReceivedEvent.getPeerContact()).thenReturn(contact);

		sListener.messageReceived(mReceivedEvent);
		verify(mWISPAService, never()).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mReceivedEvent);
	}

	@Test
	public void testMessageDelivered()
	{
		sListener.messageDelivered(mDeliveredEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mDeliveredEvent);
	}

	@Test
	public void testGroupMessageReceived()
	{
		sListener.messageReceived(mGroupReceivedEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mGroupReceivedEvent);
	}

	@Test
	public void testGroupMessageDelivered()
	{
		sListener.messageDelivered(mGroupDeliveredEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mGroupDeliveredEvent);
	}

	@Test
	public void testGroupMessageDeliveryFailed()
	{
		// The handler turns a failed group message into a delta chat; only this listener hands it on.
		ChatRoomMessageDeliveryFailedEvent failedEvent = mock(ChatRoomMessageDeliveryFailedEvent.class);
		sListener.messageDeliveryFailed(failedEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, failedEvent);
	}

	@Test
	public void testLocalUserPresenceChanged()
	{
		// The mocked event's type comes from the RETURNS_MOCKS default, so this checks that notify
		// follows the listener update without pinning which branch ran.
		sListener.localUserPresenceChanged(mLocalUserPresenceChangeEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mLocalUserPresenceChangeEvent);
	}

	@Test
	public void testChatRoomSubjectChanged()
	{
		// Old "123" and new "abc" differ under equals, so the event is forwarded; the plain
		// verifies below also require each getter to be read exactly once.
		when(mSubjectChangeEvent.getPropertyName()).thenReturn(ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT);
		when(mSubjectChangeEvent.getOldValue()).thenReturn("123");
		when(mSubjectChangeEvent.getNewValue()).thenReturn("abc");

		sListener.chatRoomPropertyChanged(mSubjectChangeEvent);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mSubjectChangeEvent);
		verify(mSubjectChangeEvent).getPropertyName();
		verify(mSubjectChangeEvent).getOldValue();
		verify(mSubjectChangeEvent).getNewValue();
	}

	@Test
	public void testChatRoomSubjectChangedToSameValue()
	{
		// Equal old and new values stop the event, but only after the property name and both
		// values have each been read once.
		when(mSubjectChangeEvent.getPropertyName()).thenReturn(ChatRoomPropertyChangeEvent.CHAT_ROOM_SUBJECT);
		when(mSubjectChangeEvent.getOldValue()).thenReturn("abc");
		when(mSubjectChangeEvent.getNewValue()).thenReturn("abc");

		sListener.chatRoomPropertyChanged(mSubjectChangeEvent);
		verify(mWISPAService, never()).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mSubjectChangeEvent);
		verify(mSubjectChangeEvent).getPropertyName();
		verify(mSubjectChangeEvent).getOldValue();
		verify(mSubjectChangeEvent).getNewValue();
	}

	@Test
	public void testFileTransferRequestEvents()
	{
		sListener.fileTransferRequestReceived(mFileTransferRequestEvent);
		sListener.fileTransferRequestThumbnailUpdate(mFileTransferRequestEvent);
		sListener.fileTransferRequestCanceled(mFileTransferRequestEvent);
		sListener.fileTransferRequestRejected(mFileTransferRequestEvent);

		verify(mWISPAService, times(4)).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mFileTransferRequestEvent);
	}

	@Test
	public void testFileTransferCreated()
	{
		// The stub supplies the transfer that the listener registers itself on before notifying.
		when(mFileTransferCreatedEvent.getFileTransfer()).thenReturn(mFileTransfer);

		sListener.fileTransferCreated(mFileTransferCreatedEvent);
		verify(mFileTransferCreatedEvent).getFileTransfer();
		verify(mFileTransfer).addStatusListener(sListener);
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mFileTransferCreatedEvent);
	}

	@Test
	public void testFileTransferStatusChanged()
	{
		// Differing statuses 5 and 6 pass the equality filter, so the event is forwarded after
		// both statuses are read once.
		when(mFileTransferStatusChangeEvent.getOldStatus()).thenReturn(5);
		when(mFileTransferStatusChangeEvent.getNewStatus()).thenReturn(6);

		sListener.statusChanged(mFileTransferStatusChangeEvent);
		verify(mFileTransferStatusChangeEvent).getOldStatus();
		verify(mFileTransferStatusChangeEvent).getNewStatus();
		verify(mWISPAService).notify(WISPANamespace.MESSAGING, WISPAAction.DATA, mFileTransferStatusChangeEvent);
	}
}
