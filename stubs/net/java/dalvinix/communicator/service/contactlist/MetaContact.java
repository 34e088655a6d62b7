// Stands in for the host: a contact of the contact list, merging the contacts of its sources.
package net.java.dalvinix.communicator.service.contactlist;

import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.jitsi.service.resources.BufferedImageFuture;

public interface MetaContact
{
    /**
     * @return the unique id of the meta contact
     */
    String getMetaUID();

    String getFirstName();

    String getLastName();

    String getNickname();

    String getJobTitle();

    String getOrganisation();

    /**
     * @return the avatar, or null if there is none
     */
    BufferedImageFuture getAvatar(boolean isLazy);

    /**
     * @return the phone numbers, each typed by its detail class
     */
    Set<ServerStoredDetails.GenericDetail> getPhoneNumberDetails();

    /**
     * @return the lines of the work address, never null
     */
    List<String> getWorkAddress();

    /**
     * @return the lines of the home address, never null
     */
    List<String> getHomeAddress();

    List<String> getEmails();

    String getMicrosoftEmail();

    String getIMAddress();

    /**
     * @return the presence of the IM contact, or null
     */
    PresenceStatus getPresence();

    String getCustomStatus();

    Contact getIMContact();

    Contact getBGContact();

    Contact getPersonalContact();

    boolean isTyping();

    boolean isFavourite();

    /**
     * Sets a detail of the contact, e.g. "contact_is_favorite".
     */
    void setDetail(String name, String value);
}
