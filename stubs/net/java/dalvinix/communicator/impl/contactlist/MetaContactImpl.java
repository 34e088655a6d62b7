// Stands in for the host: a saved contact of the contact list, kept in memory.
package net.java.dalvinix.communicator.impl.contactlist;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.jitsi.service.resources.BufferedImageFuture;

public class MetaContactImpl implements MetaContact
{
    private final String mMetaUID = UUID.randomUUID().toString();

    private final MetaContactListServiceImpl mContactList;

    private final Map<String, String> mDetails = new ConcurrentHashMap<>();

    private final Set<ServerStoredDetails.GenericDetail> mPhoneNumbers = new LinkedHashSet<>();

    private final List<String> mWorkAddress = new ArrayList<>();

    private final List<String> mEmails = new ArrayList<>();

    private String mFirstName;

    private String mLastName;

    private String mNickname;

    private String mJobTitle;

    private String mOrganisation;

    private Contact mIMContact;

    public MetaContactImpl(MetaContactListServiceImpl contactList)
    {
        mContactList = contactList;
    }

    public void setNames(String firstName, String lastName, String nickname)
    {
        mFirstName = firstName;
        mLastName = lastName;
        mNickname = nickname;
    }

    public void setWork(String jobTitle, String organisation, String location)
    {
        mJobTitle = jobTitle;
        mOrganisation = organisation;
        if (location != null && !location.isEmpty())
        {
            mWorkAddress.add(location);
        }
    }

    public void addPhoneNumber(ServerStoredDetails.GenericDetail number)
    {
        mPhoneNumbers.add(number);
    }

    public void addEmail(String email)
    {
        mEmails.add(email);
    }

    public void setIMContact(Contact imContact)
    {
        mIMContact = imContact;
    }

    @Override
    public String getMetaUID()
    {
        return mMetaUID;
    }

    @Override
    public String getFirstName()
    {
        return mFirstName;
    }

    @Override
    public String getLastName()
    {
        return mLastName;
    }

    @Override
    public String getNickname()
    {
        return mNickname;
    }

    @Override
    public String getJobTitle()
    {
        return mJobTitle;
    }

    @Override
    public String getOrganisation()
    {
        return mOrganisation;
    }

    @Override
    public BufferedImageFuture getAvatar(boolean isLazy)
    {
        return null;
    }

    @Override
    public Set<ServerStoredDetails.GenericDetail> getPhoneNumberDetails()
    {
        return new LinkedHashSet<>(mPhoneNumbers);
    }

    @Override
    public List<String> getWorkAddress()
    {
        return new ArrayList<>(mWorkAddress);
    }

    @Override
    public List<String> getHomeAddress()
    {
        return new ArrayList<>();
    }

    @Override
    public List<String> getEmails()
    {
        return new ArrayList<>(mEmails);
    }

    @Override
    public String getMicrosoftEmail()
    {
        return null;
    }

    @Override
    public String getIMAddress()
    {
        return mIMContact == null ? null : mIMContact.getAddress();
    }

    @Override
    public PresenceStatus getPresence()
    {
        return mIMContact == null ? null : mIMContact.getPresenceStatus();
    }

    @Override
    public String getCustomStatus()
    {
        return null;
    }

    @Override
    public Contact getIMContact()
    {
        return mIMContact;
    }

    @Override
    public Contact getBGContact()
    {
        return null;
    }

    @Override
    public Contact getPersonalContact()
    {
        return null;
    }

    @Override
    public boolean isTyping()
    {
        return false;
    }

    @Override
    public boolean isFavourite()
    {
        return Boolean.parseBoolean(mDetails.get("contact_is_favorite"));
    }

    /**
     * Keeps the detail and reports the contact modified, as the host's contact list does.
     */
    @Override
    public void setDetail(String name, String value)
    {
        mDetails.put(name, value);
        mContactList.fireMetaContactModified(this);
    }

    @Override
    public String toString()
    {
        return "MetaContact " + mMetaUID;
    }
}
