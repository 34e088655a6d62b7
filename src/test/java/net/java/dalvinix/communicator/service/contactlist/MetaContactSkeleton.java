/*
 * Implements MetaContact with fixed empty answers, so a test subclass overrides only the getters
 * it reads. The text, avatar, presence and contact getters give null, and isTyping and isFavourite
 * give false. setDetail does nothing, and the phone, address and email getters build a new empty
 * collection on each call.
 */
package net.java.dalvinix.communicator.service.contactlist;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.PresenceStatus;
import net.java.dalvinix.communicator.service.protocol.ServerStoredDetails;

import org.jitsi.service.resources.BufferedImageFuture;

/**
 * A meta contact with nothing in it, for tests to extend with what they need.
 */
public class MetaContactSkeleton implements MetaContact
{
    @Override
    public String getMetaUID()
    {
        // A subclass must override this wherever the code under test calls equals on the UID,
        // which would throw on this null.
        return null;
    }

    @Override
    public String getFirstName()
    {
        return null;
    }

    @Override
    public String getLastName()
    {
        return null;
    }

    @Override
    public String getNickname()
    {
        return null;
    }

    @Override
    public String getJobTitle()
    {
        return null;
    }

    @Override
    public String getOrganisation()
    {
        return null;
    }

    @Override
    public BufferedImageFuture getAvatar(boolean isLazy)
    {
        return null;
    }

    @Override
    public Set<ServerStoredDetails.GenericDetail> getPhoneNumberDetails()
    {
        // A fresh set on every call: what a caller adds is not kept, so tests that need phone
        // numbers override this.
        return new HashSet<>();
    }

    @Override
    public List<String> getWorkAddress()
    {
        return new ArrayList<>();
    }

    @Override
    public List<String> getHomeAddress()
    {
        return new ArrayList<>();
    }

    @Override
    public List<String> getEmails()
    {
        return new ArrayList<>();
    }

    @Override
    public String getMicrosoftEmail()
    {
        return null;
    }

    @Override
    public String getIMAddress()
    {
        return null;
    }

    @Override
    public PresenceStatus getPresence()
    {
        return null;
    }

    @Override
    public String getCustomStatus()
    {
        return null;
    }

    @Override
    public Contact getIMContact()
    {
        return null;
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
        return false;
    }

    /**
     * Ignores the detail, so isFavourite stays false whatever name or value is set.
     */
    @Override
    public void setDetail(String name, String value)
    {
    }
}
