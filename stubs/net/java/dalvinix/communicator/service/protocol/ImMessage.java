// Stands in for the host: an instant message.
package net.java.dalvinix.communicator.service.protocol;

public interface ImMessage
{
    String getContent();

    String getMessageUID();
}
