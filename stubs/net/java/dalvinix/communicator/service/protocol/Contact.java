// Stands in for the host: a contact on a protocol provider.
package net.java.dalvinix.communicator.service.protocol;

public interface Contact
{
    String getAddress();

    /**
     * @return whether the contact is saved in the contact list (not a passing one)
     */
    boolean isPersistent();
}
