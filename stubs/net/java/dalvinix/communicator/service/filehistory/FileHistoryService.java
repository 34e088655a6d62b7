// Stands in for the host: the history of file transfers.
package net.java.dalvinix.communicator.service.filehistory;

import java.util.List;

public interface FileHistoryService
{
    /**
     * @return the record with that id, or null
     */
    FileRecord findByID(String id);

    void removeByID(String id);

    /**
     * Sets whether the records with the contact need the user's attention.
     */
    void updateAttentionState(String contactAddress, boolean attention);

    /**
     * @return the last records with the contact, oldest first
     */
    List<FileRecord> findLastForJid(String contactAddress, int count);

    /**
     * @return for each contact, its last records, oldest first
     */
    List<List<FileRecord>> findLastForAll(int count);
}
