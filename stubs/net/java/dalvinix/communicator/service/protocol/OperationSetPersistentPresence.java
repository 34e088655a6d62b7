// Stands in for the host: a provider's presence of saved contacts.
package net.java.dalvinix.communicator.service.protocol;

public interface OperationSetPersistentPresence extends OperationSet
{
    /**
     * @return the contact with that address, or null
     */
    Contact findContactByID(String contactID);
}
