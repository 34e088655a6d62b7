// Stands in for the host: a source of contacts, such as an LDAP directory.
package net.java.dalvinix.communicator.service.contactsource;

public interface ContactSourceService
{
    /**
     * @return the kind of source; 1 is a directory searched by the user (LDAP)
     */
    int getType();
}
