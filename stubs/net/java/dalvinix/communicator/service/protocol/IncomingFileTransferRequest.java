// Stands in for the host: a request from a contact to send the user a file.
package net.java.dalvinix.communicator.service.protocol;

public interface IncomingFileTransferRequest
{
    String getID();

    String getFileName();

    Contact getSender();

    long getFileSize();
}
