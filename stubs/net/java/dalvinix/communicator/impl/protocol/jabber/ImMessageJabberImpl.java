// Stands in for the host: an instant message, with a uid of its own.
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.UUID;

import net.java.dalvinix.communicator.service.protocol.ImMessage;

public class ImMessageJabberImpl implements ImMessage
{
    private final String mContent;

    private final String mUID = UUID.randomUUID().toString();

    public ImMessageJabberImpl(String content)
    {
        mContent = content;
    }

    @Override
    public String getContent()
    {
        return mContent;
    }

    @Override
    public String getMessageUID()
    {
        return mUID;
    }
}
