// Stands in for the host: the file history table of its database.
package net.java.dalvinix.communicator.service.database.schema;

public class FileHistoryTable
{
    /**
     * The status of a file transfer as the history keeps it.
     */
    public enum STATUS
    {
        WAITING,
        PREPARING,
        ACTIVE,
        COMPLETED,
        CANCELED,
        REFUSED,
        FAILED
    }
}
