package net.java.dalvinix.communicator.plugin.wispa.processing;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.metaswitch.max.wispa.Contacts.EmailAddress;
import com.metaswitch.max.wispa.Contacts.Identity;
import com.metaswitch.max.wispa.Contacts.PostalAddress;
import com.metaswitch.max.wispa.Contacts.PostalAddressType;
import com.metaswitch.max.wispa.Ldapsearching.LdapContact;
import com.metaswitch.max.wispa.Ldapsearching.LdapSearch;
import com.metaswitch.max.wispa.Messaging.ChatAddress;
import com.metaswitch.max.wispa.Telephony.PhoneNumber;
import com.metaswitch.max.wispa.Telephony.PhoneNumberType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.service.contactsource.ContactDetail;
import net.java.dalvinix.communicator.service.contactsource.ContactQuery;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryListener;
import net.java.dalvinix.communicator.service.contactsource.ContactQueryStatusEvent;
import net.java.dalvinix.communicator.service.contactsource.ExtendedContactSourceService;
import net.java.dalvinix.communicator.service.contactsource.GenericSourceContact;
import net.java.dalvinix.communicator.service.contactsource.SourceContact;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.jitsi.service.configuration.DummyConfigurationService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.Mock;
import org.mockito.MockedStatic;
import org.mockito.junit.jupiter.MockitoExtension;
import org.osgi.framework.BundleContext;

/**
 * TestLdapSearchingNamespaceHandler mocks the SourceContacts and tests the
 * LdapContactSource search results are correctly transformed into LdapContacts.
 *
 */
@ExtendWith(MockitoExtension.class)
public class TestLdapSearchingNamespaceHandler
{

   private LdapSearchingNamespaceHandler mHandler;

   ElectronAPIConnector mConnector;

   @Mock
   SocketIOClient mClient;

   @Mock
   AckRequest mAckSender;

   @Mock
   PhoneNumberUtilsService mPhoneNumberUtilsService;

   @Mock
   ExtendedContactSourceService mLdapContactSourceService;

   @Mock
   ContactQuery mContactQuery;

   @Mock
   ContactQueryStatusEvent mContactQueryStatusEvent;

   private MockedStatic<ServiceUtils> serviceUtilsMockedStatic;

   private MockedStatic<WISPAActivator> wispaActivatorMockedStatic;

   @BeforeEach
   public void setUp()
   {
      // Static mocks are bound to the thread. They must be closed in after(), or the next test's
      // mockStatic on the same class fails.
      serviceUtilsMockedStatic = mockStatic(ServiceUtils.class);
      wispaActivatorMockedStatic = mockStatic(WISPAActivator.class);

      // Any getService call hands the phone number utils mock to the callback (the third argument)
      // at once and returns null. The handler gets the service without an OSGi registry.
      serviceUtilsMockedStatic.when(() -> ServiceUtils
         .getService((BundleContext) any(), (Class) any(), (ServiceUtils.ServiceCallback) any()))
         .thenAnswer(invocation -> {
            ServiceUtils.ServiceCallback serviceCallback = invocation.getArgument(2);
            serviceCallback.onServiceRegistered(mPhoneNumberUtilsService);
            return null;
         });
      // The LDAP source mock is the only contact source the handler can see.
      wispaActivatorMockedStatic.when(WISPAActivator::getContactSources)
         .thenReturn(Collections.singletonList(mLdapContactSourceService));
      wispaActivatorMockedStatic.when(WISPAActivator::getThreadingService).thenReturn(new MockThreadingService());
      wispaActivatorMockedStatic.when(WISPAActivator::getConfigurationService)
         .thenReturn(new DummyConfigurationService());

      // These stubs are lenient because not every test reaches them, for example testRegister.
      // Strict stubbing would otherwise fail that test for unused stubs.
      lenient().when(mLdapContactSourceService.getType()).thenReturn(1);
      // Numbers pass through unchanged, so the expected PhoneNumber values equal the raw inputs
      // ("1234" stays "1234").
      lenient().when(mPhoneNumberUtilsService.formatNumberToLocalOrE164(anyString()))
         .thenAnswer(invocation -> invocation.getArgument(0));
      lenient().when(mClient.isChannelOpen()).thenReturn(true);

      mConnector = mock(ElectronAPIConnector.class);
      // This stub is not lenient. Under the extension's strict stubbing, every test in this class
      // must look up the LDAP_SEARCHING client, or it fails with an unnecessary-stubbing error.
      when(mConnector.getClient(WISPANamespace.LDAP_SEARCHING)).thenReturn(mClient);
   }

   @AfterEach
   public void after()
   {
      // Closing restores the real static methods. Without it, the next setUp cannot register the
      // static mocks again.
      serviceUtilsMockedStatic.close();
      wispaActivatorMockedStatic.close();
   }

   /**
    * Test registering LDAPSEARCHING namespace
    *
    */
   @Test
   public void testRegister()
   {
      // Create ldapSearchingNamespaceHandler
      mHandler = new LdapSearchingNamespaceHandler(mConnector);

      // Create dataArgs
      List<Object> argsList = new ArrayList<>();
      // Register arguments are a payload byte array followed by an int correlator, in that order.
      byte[] emptyByteArray = {};
      int correlator = 1;
      argsList.add(emptyByteArray);
      argsList.add(correlator);
      MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

      mHandler.handleRegister(mClient, multiTypeArgs, mAckSender);

      verify(mAckSender).sendAckData("REGISTERED LDAPSEARCHING");
      verify(mConnector).setClient(mHandler.getNamespace(), mClient);
   }

   /**
    * Test searching contacts sources for a search term from electron that
    * matches more than one contact in the LDAP source. The LDAP source contacts
    * are converted to SourceContacts. These SourceContacts are then converted
    * to WISPAContacts and sent back through the electron client
    *
    */
   @Test
   public void testMultipleMatchResults()
   {
      // Create ldapSearchingNamespaceHandler
      mHandler = new LdapSearchingNamespaceHandler(mConnector);

      // Create WISPAContacts for LDAP Source
      List<LdapContact> ldapContacts = new ArrayList<>();
      // Both lists are filled in the same order. The expected LdapSearch is compared with equals,
      // and protobuf repeated fields compare in order, so the handler must keep the source order
      // of contacts.
      List<SourceContact> queryContacts = new ArrayList<>();

      Pair<SourceContact, LdapContact> johnSmith = generateContacts(
         "John",
         "Smith",
         "Johnny",
         "1234",
         "2345",
         "3456",
         "4567",
         "abc@123.com",
         "def@456.co.uk",
         "Office",
         "Worker",
         "Company",
         "1234@im"
      );
      // Joan shares a home number with John and has only some fields set, so absent phones, emails
      // and IM are covered.
      Pair<SourceContact, LdapContact> joanSmith = generateContacts(
         "Joan",
         "Smith",
         null,
         "6789",
         "2345",
         null,
         null,
         null,
         null,
         "Different office",
         null,
         "Different company",
         null
      );
      // Jon has no last name, no email and no location. This checks that missing fields stay
      // absent in the result rather than set to empty values.
      Pair<SourceContact, LdapContact> jon = generateContacts(
         "Jon",
         null,
         null,
         "0101",
         null,
         null,
         null,
         null,
         null,
         null,
         null,
         null,
         "0101@im"
      );

      ldapContacts.add(johnSmith.getRight());
      queryContacts.add(johnSmith.getLeft());
      ldapContacts.add(joanSmith.getRight());
      queryContacts.add(joanSmith.getLeft());
      ldapContacts.add(jon.getRight());
      queryContacts.add(jon.getLeft());

      // Create searchTerm to match all contacts with
      LdapSearch searchTerm = LdapSearch.newBuilder().setSearchTerm("Jo").build();

      // Create LdapSearch object with all LdapContacts as result of search
      LdapSearch searchResult = LdapSearch.newBuilder()
         .setSearchTerm("Jo")
         .setSuccess(true)
         .addAllResult(ldapContacts)
         .build();

      // Create dataArgs
      List<Object> argsList = new ArrayList<>();
      int correlator = 1;
      argsList.add(searchTerm.toByteArray());
      argsList.add(correlator);
      MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

      // Mock Contact Source behaviour for search
      when(mLdapContactSourceService.queryContactSource((Pattern) any())).thenReturn(mContactQuery);
      // The query source matches any Pattern, so the search term does not filter anything. The
      // three contacts are returned because the mock returns them.
      mockContactQueryListener(mContactQueryStatusEvent, queryContacts, ContactQuery.QUERY_COMPLETED);

      // Call handleGet to retrieve contacts
      mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

      // Assert electron was sent expected search result
      verify(mAckSender).sendAckData();
      verify(mLdapContactSourceService).queryContactSource((Pattern) any());
      // The event data must equal searchResult field for field, including the search term and
      // success flag.
      verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, searchResult);
   }

   /**
    * Test searching contacts source for a search term from electron that only
    * matches one contact in the LDAP source. The contact is converted to a
    * SourceContact, then transformed into a WISPAContact and finally sent back
    * through the electron client
    *
    */
   @Test
   public void testSingleMatchResults()
   {
      // Create ldapSearchingNamespaceHandler
      mHandler = new LdapSearchingNamespaceHandler(mConnector);

      // Create WISPAContacts for LDAP Source
      List<LdapContact> ldapContacts = new ArrayList<>();
      List<SourceContact> queryContacts = new ArrayList<>();
      Pair<SourceContact, LdapContact> johnSmith = generateContacts(
         "John",
         "Smith",
         "Johnny",
         "1234",
         "2345",
         "3456",
         "4567",
         "abc@123.com",
         "def@456.co.uk",
         "Office",
         "Worker",
         "Company",
         "1234@im"
      );

      ldapContacts.add(johnSmith.getRight());
      queryContacts.add(johnSmith.getLeft());

      // Create searchTerm to match only a single contact with
      LdapSearch searchTerm = LdapSearch.newBuilder().setSearchTerm("1234").build();

      // Create LdapSearch object with single LdapContact as result of search
      LdapSearch searchResult = LdapSearch.newBuilder()
         .setSearchTerm("1234")
         .setSuccess(true)
         .addAllResult(ldapContacts)
         .build();

      //Create dataArgs
      List<Object> argsList = new ArrayList<>();
      int correlator = 1;
      argsList.add(searchTerm.toByteArray());
      argsList.add(correlator);
      MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

      // Mock Contact Source behaviour for search
      when(mLdapContactSourceService.queryContactSource((Pattern) any())).thenReturn(mContactQuery);
      mockContactQueryListener(mContactQueryStatusEvent, queryContacts, ContactQuery.QUERY_COMPLETED);

      // Call handleGet to retrieve contacts
      mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

      // Assert electron was sent expected search result
      verify(mAckSender).sendAckData();
      verify(mLdapContactSourceService).queryContactSource((Pattern) any());
      verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, searchResult);
   }

   /**
    * Test searching contacts source for a search term from electron that does
    * not match any contact in the LDAP source. A LdapSearch object will be sent
    * to the electron client with this search term and with no LdapContacts
    * attached as a result
    *
    */
   @Test
   public void testNoMatchResult()
   {
      // Create ldapSearchingNamespaceHandler
      mHandler = new LdapSearchingNamespaceHandler(mConnector);

      // Create searchTerm to match no contacts with
      LdapSearch searchTerm = LdapSearch.newBuilder().setSearchTerm("abc").build();

      // Create LdapSearch object with no LdapContacts as result of search
      LdapSearch searchResult = LdapSearch.newBuilder()
         .setSearchTerm("abc")
         .setSuccess(true)
         .addAllResult(new ArrayList<>())
         .build();

      //Create dataArgs
      List<Object> argsList = new ArrayList<>();
      int correlator = 1;
      argsList.add(searchTerm.toByteArray());
      argsList.add(correlator);
      MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

      // Mock Contact Source behaviour for search
      when(mLdapContactSourceService.queryContactSource((Pattern) any())).thenReturn(mContactQuery);
      // An empty, completed query still reports success true with no results.
      mockContactQueryListener(mContactQueryStatusEvent, new ArrayList<>(), ContactQuery.QUERY_COMPLETED);

      // Call handleGet to retrieve contacts
      mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

      // Assert electron was sent expected search result
      verify(mAckSender).sendAckData();
      verify(mLdapContactSourceService).queryContactSource((Pattern) any());
      verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, searchResult);
   }

   /**
    * Test searching contacts source when the query to the LDAP source fails.
    * A LdapSearch object will be sent to the electron client with this search
    * term and with no LdapContacts attached as a result. Success is set false
    * in the LdapSearch to indicate to electron that the query failed
    *
    */
   @Test
   public void testUnsuccessfulResult()
   {
      // Create ldapSearchingNamespaceHandler
      mHandler = new LdapSearchingNamespaceHandler(mConnector);

      // Create searchTerm for the failing query
      LdapSearch searchTerm = LdapSearch.newBuilder().setSearchTerm("John").build();

      // Create LdapSearch object with no LdapContacts as result of search
      LdapSearch searchResult = LdapSearch.newBuilder()
         .setSearchTerm("John")
         .setSuccess(false)
         .addAllResult(new ArrayList<>())
         .build();

      //Create dataArgs
      List<Object> argsList = new ArrayList<>();
      int correlator = 1;
      argsList.add(searchTerm.toByteArray());
      argsList.add(correlator);
      MultiTypeArgs multiTypeArgs = new MultiTypeArgs(argsList);

      // Mock Contact Source behaviour for search
      when(mLdapContactSourceService.queryContactSource((Pattern) any())).thenReturn(mContactQuery);
      // QUERY_ERROR must turn into success false with an empty result list, while the search term
      // is still echoed back.
      mockContactQueryListener(mContactQueryStatusEvent, new ArrayList<>(), ContactQuery.QUERY_ERROR);

      // Call handleGet to retrieve contacts
      mHandler.handleGet(mClient, multiTypeArgs, mAckSender);

      // Assert electron was sent expected search result
      verify(mAckSender).sendAckData();
      verify(mLdapContactSourceService).queryContactSource((Pattern) any());
      verify(mConnector).sendEvent(mHandler.getNamespace(), WISPAAction.DATA, searchResult);
   }

   /**
    * Builds the source contact and the LdapContact the handler should produce from the same
    * values. A null argument leaves that field out on both sides.
    */
   private Pair<SourceContact, LdapContact> generateContacts(
      String firstName, String lastName, String nickname, String workPhone,
      String homePhone, String mobilePhone, String otherPhone, String email1,
      String email2, String location, String jobTitle, String org1,
      String im)
   {
      SourceContact sourceContact = generateSourceContact(firstName, lastName,
         nickname, workPhone, homePhone, mobilePhone, otherPhone, email1, email2,
         location, jobTitle, org1, im);
      LdapContact ldapContact = generateWispaContact(firstName, lastName,
         nickname, workPhone, homePhone, mobilePhone, otherPhone, email1, email2,
         location, jobTitle, org1, im);
      return Pair.of(sourceContact, ldapContact);
   }

   private SourceContact generateSourceContact(
      String firstName, String lastName, String nickname, String workPhone,
      String homePhone, String mobilePhone, String otherPhone, String email1,
      String email2, String location, String jobTitle, String org,
      String im)
   {
      // Details are added as work, home, mobile and other phones, then emails, then IM.
      // generateWispaContact adds phones and emails in the same order.
      List<ContactDetail> contactDetails = new LinkedList<>();

      if (workPhone != null)
      {
         contactDetails.add(new ContactDetail(
            workPhone,
            ContactDetail.Category.Phone,
            new ContactDetail.SubCategory[] {ContactDetail.SubCategory.Work}
         ));
      }
      if (homePhone != null)
      {
         contactDetails.add(new ContactDetail(
            homePhone,
            ContactDetail.Category.Phone,
            new ContactDetail.SubCategory[] {ContactDetail.SubCategory.Home}
         ));
      }
      if (mobilePhone != null)
      {
         contactDetails.add(new ContactDetail(
            mobilePhone,
            ContactDetail.Category.Phone,
            new ContactDetail.SubCategory[] {ContactDetail.SubCategory.Mobile}
         ));
      }
      if (otherPhone != null)
      {
         contactDetails.add(new ContactDetail(
            otherPhone,
            ContactDetail.Category.Phone,
            new ContactDetail.SubCategory[] {ContactDetail.SubCategory.Other}
         ));
      }
      if (email1 != null)
      {
         contactDetails.add(new ContactDetail(email1, ContactDetail.Category.Email));
      }
      if (email2 != null)
      {
         contactDetails.add(new ContactDetail(email2, ContactDetail.Category.Email));
      }
      if (im != null)
      {
         contactDetails.add(new ContactDetail(im, ContactDetail.Category.InstantMessaging));
      }

      GenericSourceContact sourceContact = new GenericSourceContact(null, "", contactDetails);

      // Add extra contact details
      HashMap<String, String> extraDetails = new HashMap<>();

      // The "title" key is expected to map to Identity job title.
      if (jobTitle != null)
      {
         extraDetails.put("title", jobTitle);
      }
      if (firstName != null)
      {
         extraDetails.put("firstName", firstName);
      }
      if (lastName != null)
      {
         extraDetails.put("lastName", lastName);
      }
      // The "organization" key is expected to map to Identity organisation.
      if (org != null)
      {
         extraDetails.put("organization", org);
      }
      // Location is not part of Identity. generateWispaContact expects it as a work postal address
      // line.
      if (location != null)
      {
         extraDetails.put("location", location);
      }
      if (nickname != null)
      {
         extraDetails.put("nickname", nickname);
      }

      // Name fields, title, organisation, location and nickname reach the handler only through
      // this "ExtraDetails" map, not as ContactDetails.
      sourceContact.setData("ExtraDetails", extraDetails);

      return sourceContact;
   }

   private LdapContact generateWispaContact(
      String firstName, String lastName, String nickname, String workPhone,
      String homePhone, String mobilePhone, String otherPhone, String email1,
      String email2, String location, String jobTitle, String org, String im)
   {
      // Build identity
      Identity.Builder identity = Identity.newBuilder();

      if (firstName != null)
      {
         identity = identity.setFirstName(firstName);
      }
      if (lastName != null)
      {
         identity = identity.setLastName(lastName);
      }
      if (nickname != null)
      {
         identity = identity.setNickname(nickname);
      }
      if (jobTitle != null)
      {
         identity = identity.setJobTitle(jobTitle);
      }
      if (org != null)
      {
         identity = identity.setOrganisation(org);
      }

      // Identity is always set, even when no name fields are given.
      LdapContact.Builder ldapContact = LdapContact
         .newBuilder()
         .setIdentity(identity);

      if (workPhone != null)
      {
      ldapContact.addPhone(PhoneNumber
         .newBuilder()
         .setValue(workPhone)
         .setType(PhoneNumberType.WORK_NUMBER));
      }
      if (homePhone != null)
      {
         ldapContact.addPhone(PhoneNumber
            .newBuilder()
            .setValue(homePhone)
            .setType(PhoneNumberType.HOME_NUMBER));
      }
      if (mobilePhone != null)
      {
         ldapContact.addPhone(PhoneNumber
            .newBuilder()
            .setValue(mobilePhone)
            .setType(PhoneNumberType.MOBILE_NUMBER));
      }
      if (otherPhone != null)
      {
         ldapContact.addPhone(PhoneNumber
            .newBuilder()
            .setValue(otherPhone)
            .setType(PhoneNumberType.OTHER_NUMBER));
      }
      if (email1 != null)
      {
         ldapContact.addEmail(EmailAddress
            .newBuilder()
            .setAddress(email1));
      }
      if (email2 != null)
      {
         ldapContact.addEmail(EmailAddress
            .newBuilder()
            .setAddress(email2));
      }
      if (im != null)
      {
         // IM is a single field, so only one instant messaging detail per contact is expected.
         ldapContact.setIm(ChatAddress.newBuilder().setValue(im));
      }
      if (location != null)
      {
         // Location becomes a single-line WORK_ADDRESS postal entry.
         ldapContact.addPostal(PostalAddress
            .newBuilder()
            .addLine(location)
            .setType(PostalAddressType.WORK_ADDRESS));
      }

      return ldapContact.build();
   }

   /**
    * The stubbed addContactQueryListener calls the listener straight away. At that point the
    * handler reads status and results from mContactQuery, so this must run before handleGet. The
    * event passed in is expected to be mContactQueryStatusEvent, because the answer fires that
    * field.
    */
   private void mockContactQueryListener(
      @Mock ContactQueryStatusEvent queryEvent,
      List<SourceContact> queryResult,
      int queryStatus
   )
   {
      // The event's source is the same query mock whose results and status are stubbed below.
      when(queryEvent.getQuerySource()).thenReturn(mContactQuery);
      when(mContactQuery.getQueryResults()).thenReturn(queryResult);
      when(mContactQuery.getStatus()).thenReturn(queryStatus);
      // Report the status change as soon as a listener is added
      doAnswer(invocation -> {
         ContactQueryListener listener = invocation.getArgument(0);
         listener.queryStatusChanged(mContactQueryStatusEvent);
         return null;
      }).when(mContactQuery).addContactQueryListener(any(ContactQueryListener.class));
   }
}
