// Stands in for the host: a contact of one protocol (e.g. an IM contact).
package net.java.dalvinix.communicator.service.protocol;

public interface Contact
{
    /**
     * @return the contact's address in its protocol
     */
    String getAddress();

    /**
     * @return whether the contact is saved in the contact list (not a passing one)
     */
    boolean isPersistent();

    /**
     * @return the account the contact belongs to, or null
     */
    ProtocolProviderService getProtocolProvider();

    PresenceStatus getPresenceStatus();
}
