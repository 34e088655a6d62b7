// Stands in for the host: its file transfer history, kept in memory, recording what the IM provider reports.
package net.java.dalvinix.communicator.impl.filehistory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferListener;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusListener;

public class FileHistoryServiceImpl implements FileHistoryService,
                                               FileTransferListener,
                                               FileTransferStatusListener
{
    /**
     * The history's statuses, indexed by FileTransfer's status numbers.
     */
    private static final FileHistoryTable.STATUS[] STATUSES = {
        FileHistoryTable.STATUS.COMPLETED,
        FileHistoryTable.STATUS.CANCELED,
        FileHistoryTable.STATUS.FAILED,
        FileHistoryTable.STATUS.REFUSED,
        FileHistoryTable.STATUS.ACTIVE,
        FileHistoryTable.STATUS.WAITING,
        FileHistoryTable.STATUS.PREPARING
    };

    /**
     * The records by id, oldest first.
     */
    private final Map<String, FileRecord> mRecords = new LinkedHashMap<>();

    /**
     * Records the transfers of the provider, as the host's history does.
     */
    public void addProvider(ProtocolProviderService provider)
    {
        provider.getOperationSet(OperationSetFileTransfer.class).addFileTransferListener(this);
    }

    @Override
    public synchronized FileRecord findByID(String id)
    {
        return mRecords.get(id);
    }

    @Override
    public synchronized void removeByID(String id)
    {
        mRecords.remove(id);
    }

    @Override
    public synchronized void updateAttentionState(String contactAddress, boolean attention)
    {
        for (FileRecord record : findLastForJid(contactAddress, Integer.MAX_VALUE))
        {
            mRecords.put(record.getID(), new FileRecord(record.getContact(), record.isInbound(),
                record.getTimestamp(), record.getFile(), record.getStatus(), record.getID(),
                attention, record.getProgress(), record.getFileSize()));
        }
    }

    @Override
    public synchronized List<FileRecord> findLastForJid(String contactAddress, int count)
    {
        List<FileRecord> records = new ArrayList<>();
        for (FileRecord record : mRecords.values())
        {
            if (record.getContact() != null &&
                contactAddress.equals(record.getContact().getAddress()))
            {
                records.add(record);
            }
        }
        return new ArrayList<>(
            records.subList(Math.max(0, records.size() - count), records.size()));
    }

    @Override
    public synchronized List<List<FileRecord>> findLastForAll(int count)
    {
        Map<String, List<FileRecord>> byContact = new LinkedHashMap<>();
        for (FileRecord record : mRecords.values())
        {
            String address = record.getContact() == null ? "" : record.getContact().getAddress();
            byContact.computeIfAbsent(address, a -> new ArrayList<>()).add(record);
        }
        List<List<FileRecord>> threads = new ArrayList<>();
        for (List<FileRecord> thread : byContact.values())
        {
            threads.add(new ArrayList<>(
                thread.subList(Math.max(0, thread.size() - count), thread.size())));
        }
        return threads;
    }

    @Override
    public synchronized void fileTransferCreated(FileTransferCreatedEvent event)
    {
        FileTransfer transfer = event.getFileTransfer();
        boolean inbound = transfer.getDirection() == FileTransfer.IN;
        mRecords.put(transfer.getID(), new FileRecord(transfer.getContact(), inbound,
            event.getTimestamp(), transfer.getLocalFile(), STATUSES[transfer.getStatus()],
            transfer.getID(), inbound, transfer.getTransferedBytes(), transfer.getFileSize()));
        transfer.addStatusListener(this);
    }

    @Override
    public synchronized void statusChanged(FileTransferStatusChangeEvent event)
    {
        FileTransfer transfer = event.getFileTransfer();
        FileRecord record = mRecords.get(transfer.getID());
        if (record != null && event.getNewStatus() < STATUSES.length)
        {
            mRecords.put(record.getID(), new FileRecord(record.getContact(), record.isInbound(),
                record.getTimestamp(), record.getFile(), STATUSES[event.getNewStatus()],
                record.getID(), record.getAttention(), transfer.getTransferedBytes(),
                record.getFileSize()));
        }
    }

    @Override
    public synchronized void fileTransferRequestReceived(FileTransferRequestEvent event)
    {
        IncomingFileTransferRequest request = event.getRequest();
        mRecords.put(request.getID(), new FileRecord(request.getSender(), true,
            event.getTimestamp(), new File(request.getFileName()), FileHistoryTable.STATUS.WAITING,
            request.getID(), true, 0, request.getFileSize()));
    }

    @Override
    public void fileTransferRequestThumbnailUpdate(FileTransferRequestEvent event)
    {
    }

    @Override
    public synchronized void fileTransferRequestRejected(FileTransferRequestEvent event)
    {
        setStatus(event.getRequest().getID(), FileHistoryTable.STATUS.REFUSED);
    }

    @Override
    public synchronized void fileTransferRequestCanceled(FileTransferRequestEvent event)
    {
        setStatus(event.getRequest().getID(), FileHistoryTable.STATUS.CANCELED);
    }

    private void setStatus(String id, FileHistoryTable.STATUS status)
    {
        FileRecord record = mRecords.get(id);
        if (record != null)
        {
            mRecords.put(id, new FileRecord(record.getContact(), record.isInbound(),
                record.getTimestamp(), record.getFile(), status, id, record.getAttention(),
                record.getProgress(), record.getFileSize()));
        }
    }
}
