// Stands in for the host: the contact list of meta contacts.
package net.java.dalvinix.communicator.service.contactlist;

public interface MetaContactListService
{
}
