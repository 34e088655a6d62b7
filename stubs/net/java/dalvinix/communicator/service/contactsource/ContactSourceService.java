// Stands in for the host: a source of contacts (e.g. a directory).
package net.java.dalvinix.communicator.service.contactsource;

public interface ContactSourceService
{
}
