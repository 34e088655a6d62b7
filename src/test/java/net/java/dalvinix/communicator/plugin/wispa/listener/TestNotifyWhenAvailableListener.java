/*
 * Tests that NotifyWhenAvailableListener, on a state change whose source is a protocol Contact,
 * finds the matching MetaContact through the contact list service and sends it to the WISPA
 * service as CONTACTS DATA. WISPAActivator.getMetaContactListService is statically mocked before
 * the listener is built and closed after each test.
 */
package net.java.dalvinix.communicator.plugin.wispa.listener;

import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.swing.event.ChangeEvent;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.Contact;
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
public class TestNotifyWhenAvailableListener
{
    /**
     * Static, but reassigned with a new listener in each setUp, so no test sees another test's
     * instance.
     */
    private static NotifyWhenAvailableListener sListener;

    @Mock WISPAService mWISPAService;
    @Mock MetaContactListService mContactListService;
    @Mock ChangeEvent mEvent;
    @Mock Contact mContact;
    @Mock MetaContact mMetaContact;

    private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

    @BeforeEach
    public void setUp()
    {
        wispaActivatorMockedStatic = Mockito.mockStatic(WISPAActivator.class);
        wispaActivatorMockedStatic
            .when(WISPAActivator::getMetaContactListService)
            .thenReturn(mContactListService);
        // Built after the static stub is in place, so getMetaContactListService returns the mock
        // service whenever the listener calls it.
        sListener = new NotifyWhenAvailableListener(mWISPAService);
    }

    @AfterEach
    public void after()
    {
        wispaActivatorMockedStatic.close();
    }


    @Test
    public void testContactUpdated()
    {
        when(mEvent.getSource()).thenReturn(mContact);
        when(mContactListService.findMetaContactByContact(mContact))
            .thenReturn(mMetaContact);
        sListener.stateChanged(mEvent);
        // The MetaContact found for the event's source contact is exactly what gets passed to
        // notify.
        verify(mWISPAService)
            .notify(
                WISPANamespace.CONTACTS, WISPAAction.DATA, mMetaContact);
    }
}
