// Stands in for the host: a contact source that can be queried with a pattern.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.regex.Pattern;

public interface ExtendedContactSourceService extends ContactSourceService
{
    /**
     * Starts a query for the contacts matching the pattern; its listeners hear how it ends.
     */
    ContactQuery queryContactSource(Pattern queryPattern);
}
