// Stands in for the host: the contacts watched to tell the user when they become available, in memory.
package net.java.dalvinix.communicator.impl.contactlist;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.java.dalvinix.communicator.service.contactlist.NotifyWhenAvailableService;
import net.java.dalvinix.communicator.service.protocol.Contact;

public class NotifyWhenAvailableServiceImpl implements NotifyWhenAvailableService
{
    private final Set<Contact> mWatched = ConcurrentHashMap.newKeySet();

    private final List<ChangeListener> mListeners = new CopyOnWriteArrayList<>();

    @Override
    public void addWatchingStateListener(ChangeListener listener)
    {
        mListeners.add(listener);
    }

    @Override
    public boolean isContactBeingWatched(Contact contact)
    {
        return contact != null && mWatched.contains(contact);
    }

    @Override
    public void startWatchingContact(Contact contact)
    {
        if (mWatched.add(contact))
        {
            fireWatchingStateChanged(contact);
        }
    }

    @Override
    public void stopWatchingContact(Contact contact)
    {
        if (mWatched.remove(contact))
        {
            fireWatchingStateChanged(contact);
        }
    }

    private void fireWatchingStateChanged(Contact contact)
    {
        ChangeEvent event = new ChangeEvent(contact);
        mListeners.forEach(listener -> listener.stateChanged(event));
    }
}
