/*
 * Unit tests for WISPAContactListListener that call each contact list callback with a mocked event
 * and verify the notification sent to a mocked WISPAService under the contacts namespace. Removal
 * of a meta contact is expected as DELETED and every other meta contact change as DATA, each
 * carrying the event's source meta contact. Proto contact callbacks are expected to send DATA with
 * the event's parent. The static WISPAActivator mock is opened before the listener is built and
 * closed after each test.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import static org.mockito.Mockito.verify;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactAvatarUpdateEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactModifiedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactMovedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.MetaContactRenamedEvent;
import net.java.dalvinix.communicator.service.contactlist.event.ProtoContactEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;

@ExtendWith(MockitoExtension.class)
public class TestWISPAContactListListener
{
	/**
	 * Replaced in each setUp, so no test sees listener state left by another.
	 */
	private static WISPAContactListListener sListener;

	@Mock
	WISPAService mWISPAService;

	@Mock
	MetaContactListService mContactListService;

	@Mock
	MetaContactEvent mMetaContactEvent;

	@Mock
	MetaContactModifiedEvent mMetaContactModifiedEvent;

	@Mock
	MetaContactMovedEvent mMetaContactMovedEvent;

	@Mock
	MetaContactAvatarUpdateEvent mMetaContactAvatarUpdateEvent;

	@Mock
	MetaContactRenamedEvent mMetaContactRenamedEvent;

	@Mock
	ProtoContactEvent mProtoContactEvent;

	private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

	@BeforeEach
	public void setUp()
	{
		// Opened before the listener is constructed so that any call to getMetaContactListService
		// made during construction already receives the mock.
		wispaActivatorMockedStatic = Mockito.mockStatic(WISPAActivator.class);
		wispaActivatorMockedStatic.when(WISPAActivator::getMetaContactListService).thenReturn(mContactListService);

		sListener = new WISPAContactListListener(mWISPAService);
	}

	@AfterEach
	public void after()
	{
		// Closing releases the thread-bound static mock so the next test's setUp can open it
		// again.
		wispaActivatorMockedStatic.close();
	}

	@Test
	public void testMetaContactAdded()
	{
		sListener.metaContactAdded(mMetaContactEvent);
		// The expected argument comes from the same unstubbed event mock, so it matches the value
		// the listener gets from that getter.
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContactEvent.getSourceMetaContact());
	}

	@Test
	public void testMetaContactDeleted()
	{
		sListener.metaContactRemoved(mMetaContactEvent);
		// Removal is the one meta contact case expected with DELETED instead of DATA.
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DELETED, mMetaContactEvent.getSourceMetaContact());
	}

	@Test
	public void testMetaContactUpdated()
	{
		sListener.metaContactModified(mMetaContactModifiedEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContactModifiedEvent.getSourceMetaContact());
	}

	@Test
	public void testMetaContactRenamed()
	{
		sListener.metaContactRenamed(mMetaContactRenamedEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContactRenamedEvent.getSourceMetaContact());
	}

	@Test
	public void testMetaContactMoved()
	{
		sListener.metaContactMoved(mMetaContactMovedEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContactMovedEvent.getSourceMetaContact());
	}

	@Test
	public void testMetaContactAvatarUpdated()
	{
		sListener.metaContactAvatarUpdated(mMetaContactAvatarUpdateEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContactAvatarUpdateEvent.getSourceMetaContact());
	}

	@Test
	public void testProtoContactRemoved()
	{
		sListener.protoContactRemoved(mProtoContactEvent);
		// Proto contact events are expected to report the parent from getParent rather than a
		// source meta contact, with DATA for removal as well as for additions.
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mProtoContactEvent.getParent());
	}

	@Test
	public void testProtoContactMoved()
	{
		sListener.protoContactMoved(mProtoContactEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mProtoContactEvent.getParent());
	}

	@Test
	public void testProtoContactAdded()
	{
		sListener.protoContactAdded(mProtoContactEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mProtoContactEvent.getParent());
	}

	@Test
	public void testProtoContactModified()
	{
		sListener.protoContactModified(mProtoContactEvent);
		verify(mWISPAService).notify(WISPANamespace.CONTACTS, WISPAAction.DATA, mProtoContactEvent.getParent());
	}
}
