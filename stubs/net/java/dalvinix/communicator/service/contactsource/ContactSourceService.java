// Stands in for the host: a source of contacts other than the contact list (such as a directory).
package net.java.dalvinix.communicator.service.contactsource;

public interface ContactSourceService
{
    /**
     * @return the type of the source; 1 is a directory (LDAP) source
     */
    int getType();
}
