// Stands in for the host: a query of a contact source, running on its own.
package net.java.dalvinix.communicator.service.contactsource;

import java.util.List;

public interface ContactQuery
{
    int QUERY_COMPLETED = 0;

    int QUERY_CANCELED = 1;

    int QUERY_ERROR = 2;

    int QUERY_IN_PROGRESS = 3;

    /**
     * @return one of the QUERY_ constants
     */
    int getStatus();

    List<SourceContact> getQueryResults();

    void addContactQueryListener(ContactQueryListener listener);

    void removeContactQueryListener(ContactQueryListener listener);
}
