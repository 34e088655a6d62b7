// Stands in for the host: the user's Jabber (IM) account, with its operation sets (no server).
package net.java.dalvinix.communicator.impl.protocol.jabber;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.OperationSet;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.OperationSetTypingNotifications;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.RegistrationState;
import net.java.dalvinix.communicator.service.protocol.event.RegistrationStateChangeListener;

public class ProtocolProviderServiceJabberImpl implements ProtocolProviderService
{
    private final AccountID mAccountID;

    private final Map<Class<?>, OperationSet> mOperationSets = new ConcurrentHashMap<>();

    private final List<RegistrationStateChangeListener> mRegistrationListeners =
        new CopyOnWriteArrayList<>();

    public ProtocolProviderServiceJabberImpl(AccountID accountID)
    {
        mAccountID = accountID;
        mOperationSets.put(OperationSetBasicInstantMessaging.class,
                           new OperationSetBasicInstantMessagingJabberImpl(accountID));
        mOperationSets.put(OperationSetMultiUserChat.class,
                           new OperationSetMultiUserChatJabberImpl(accountID));
        mOperationSets.put(OperationSetFileTransfer.class, new OperationSetFileTransferJabberImpl());
        mOperationSets.put(OperationSetPersistentPresence.class,
                           new OperationSetPersistentPresenceJabberImpl());
        mOperationSets.put(OperationSetTypingNotifications.class,
                           new OperationSetTypingNotificationsJabberImpl());
    }

    @Override
    public String getProtocolName()
    {
        return "Jabber";
    }

    @Override
    public AccountID getAccountID()
    {
        return mAccountID;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends OperationSet> T getOperationSet(Class<T> opsetClass)
    {
        return (T) mOperationSets.get(opsetClass);
    }

    @Override
    public RegistrationState getRegistrationState()
    {
        return RegistrationState.REGISTERED;
    }

    @Override
    public boolean isRegistered()
    {
        return getRegistrationState() == RegistrationState.REGISTERED;
    }

    @Override
    public void addRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
        mRegistrationListeners.add(listener);
    }

    @Override
    public void removeRegistrationStateChangeListener(RegistrationStateChangeListener listener)
    {
        mRegistrationListeners.remove(listener);
    }
}
