package net.java.dalvinix.communicator.plugin.wispa.processing;

import com.corundumstudio.socketio.AckRequest;
import com.corundumstudio.socketio.MultiTypeArgs;
import com.corundumstudio.socketio.SocketIOClient;
import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.metaswitch.max.wispa.Messaging;
import com.metaswitch.maxanalytics.event.ImType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.impl.protocol.jabber.JabberActivator;
import net.java.dalvinix.communicator.impl.protocol.jabber.OperationSetPersistentPresenceJabberImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.plugin.wispa.connection.AbstractAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.listener.WISPAChatListener;
import net.java.dalvinix.communicator.plugin.wispa.util.DateConverter;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.analytics.AnalyticsEventType;
import net.java.dalvinix.communicator.service.analytics.AnalyticsService;
import net.java.dalvinix.communicator.service.contactlist.MetaContact;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.database.schema.FileHistoryTable;
import net.java.dalvinix.communicator.service.filehistory.FileHistoryService;
import net.java.dalvinix.communicator.service.filehistory.FileRecord;
import net.java.dalvinix.communicator.service.gui.UIService;
import net.java.dalvinix.communicator.service.insights.InsightsEvent;
import net.java.dalvinix.communicator.service.insights.InsightsService;
import net.java.dalvinix.communicator.service.msghistory.MessageHistoryService;
import net.java.dalvinix.communicator.service.phonenumberutils.PhoneNumberUtilsService;
import net.java.dalvinix.communicator.service.protocol.AbstractFileTransfer;
import net.java.dalvinix.communicator.service.protocol.AccountID;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.ChatRoomMember;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.FileTransfer;
import net.java.dalvinix.communicator.service.protocol.ImMessage;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;
import net.java.dalvinix.communicator.service.protocol.OperationFailedException;
import net.java.dalvinix.communicator.service.protocol.OperationNotSupportedException;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetFileTransfer;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.OperationSetPersistentPresence;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageDeliveryFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomMessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.ChatRoomPropertyChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferCreatedEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferProgressEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferStatusChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.LocalUserChatRoomPresenceChangeEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageFailedEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.protocol.event.OneToOneMessageEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.service.wispaservice.WISPAService;
import net.java.dalvinix.communicator.util.Base64;
import net.java.dalvinix.communicator.util.FileUtils;
import net.java.dalvinix.communicator.util.Logger;
import net.java.dalvinix.communicator.util.PrivacyUtils;
import net.java.dalvinix.communicator.util.ServiceUtils;

import org.jitsi.util.Hasher;
import org.jitsi.util.SanitiseUtils;

public class MessagingNamespaceHandler extends PPSNamespaceHandler
{
    /**
     * The logger.
     */
    private static final Logger sLog =
            Logger.getLogger(MessagingNamespaceHandler.class);

    private static final WISPANamespace NAMESPACE = WISPANamespace.MESSAGING;

    // Services
    private WISPAService mWISPAService;
    private MetaContactListService mMetaContactListService;
    private MessageHistoryService mMessageHistoryService;
    private FileHistoryService mFileHistoryService;
    private UIService mUIService;
    private ProtocolProviderService mIMProviderService;
    private OperationSetPersistentPresence mPresenceOpSet;
    private AnalyticsService mAnalyticsService;
    private InsightsService mInsightsService;
    private PhoneNumberUtilsService mPhoneNumberUtilsService;

    // IM operation sets
    private OperationSetBasicInstantMessaging mOpSet;
    private OperationSetMultiUserChat mOpSetGroup;
    private OperationSetFileTransfer mOpSetFile;

    private static final String IMUID = "im-";
    private static final String SMSUID = "sms-";
    private static final String FILEUID = "file-";

    private static final Pattern LOG_MARK_READ_CHAT_PATTERN =
            Pattern.compile("(?<=sms-)([0-9]+)");

    // Map of file transfer id's to the last time the message was sent to the backend.
    @VisibleForTesting
    protected static final Hashtable<String, Long> mProgressUpdateLastSendTime = new Hashtable<>();
    /**
     * The lock is static because the throttle map is static too. File transfer state is shared by
     * every handler instance.
     */
    private static Lock mFileStatusUpdateLock = new ReentrantLock(true);

    /** The account of the user, used for filtering messages */
    private AccountID mUserAccount;

    /** The listener for chat changes */
    private WISPAChatListener mChatListener;

    // Variables to enable us to track when SQL is being queried for the chat history data,
    // and save chat updates received during this time so they can be processed later.
    private boolean chatHistoryRetrievalInProgress = false;
    private final Queue<Object> queuedUpdatesWhileRetrievingChatHistory = new LinkedList<>();
    private final Object chatHistoryRetrievalLock = new Object();


    public MessagingNamespaceHandler(AbstractAPIConnector connector)
    {
        super(connector, new String[]{"Jabber"});
        mWISPAService = WISPAActivator.getWISPAService();
        // Listener to get notified of new messages or changes to chat rooms
        mChatListener = new WISPAChatListener(mWISPAService);
        ServiceUtils.MultiServiceCallback callback = new ServiceUtils.MultiServiceCallback()
        {
            @Override
            public void onServicesRegistered()
            {
                sLog.info("Got all services");
                mMetaContactListService = WISPAActivator.getMetaContactListService();
                mAnalyticsService = WISPAActivator.getAnalyticsService();
                mInsightsService = WISPAActivator.getInsightsService();
                mPhoneNumberUtilsService = WISPAActivator.getPhoneNumberUtilsService();
                mMessageHistoryService = WISPAActivator.getMessageHistoryService();
                mFileHistoryService = WISPAActivator.getFileHistoryService();
                mUIService = WISPAActivator.getUIService();
                // Queued actions are retried once the services arrive, and again when a provider
                // is added, because both are needed before actions can run.
                processQueuedActions();
            }
        };
        ServiceUtils.getServices(WISPAActivator.getBundleContext(),
                new Class[]{MetaContactListService.class,
                        MessageHistoryService.class,
                        FileHistoryService.class,
                        UIService.class,
                        AnalyticsService.class
                },
                callback);
    }

    @Override
    void handleProviderAdded(ProtocolProviderService provider)
    {
        sLog.debug(new Object[]{"Adding protocol provider ", provider});
        provider.addRegistrationStateChangeListener(this);
        mIMProviderService = provider;
        mPresenceOpSet = mIMProviderService.getOperationSet(
                OperationSetPersistentPresence.class);
        mUserAccount = mIMProviderService.getAccountID();
        mOpSet = mIMProviderService.getOperationSet(
                OperationSetBasicInstantMessaging.class);
        mOpSet.addMessageListener(mChatListener);
        mOpSetGroup = mIMProviderService.getOperationSet(
                OperationSetMultiUserChat.class);
        // Get presence events in group chats
        mOpSetGroup.addPresenceListener(mChatListener);
        // Get message events in group chats
        mOpSetGroup.addChatRoomCreatedListener(mChatListener);
        Iterator<ChatRoom> iter = mOpSetGroup.getCurrentlyJoinedChatRooms().iterator();
        while (iter.hasNext())
        {
            ChatRoom room = iter.next();
            room.addMessageListener(mChatListener);
        }
        mOpSetFile = mIMProviderService.getOperationSet(
                OperationSetFileTransfer.class);
        mOpSetFile.addFileTransferListener(mChatListener);
        processQueuedActions();
    }

    @Override
    protected boolean canRunActions()
    {
        // Actions stay queued until the provider and all the services this handler reads from are
        // present.
        return mIMProviderService != null &&
                mPhoneNumberUtilsService != null &&
                mMessageHistoryService != null &&
                mFileHistoryService != null &&
                mMetaContactListService != null;
    }

    @Override
    void handleProviderRemoved(ProtocolProviderService provider)
    {
        provider.removeRegistrationStateChangeListener(this);
        if (mOpSet != null)
        {
            mOpSet.removeMessageListener(mChatListener);
        }

        if (mOpSetGroup != null)
        {
            mOpSetGroup.removePresenceListener(mChatListener);
            mOpSetGroup.removeChatRoomCreatedListener(mChatListener);
            Iterator<ChatRoom> iter = mOpSetGroup.getCurrentlyJoinedChatRooms().iterator();
            while (iter.hasNext())
            {
                ChatRoom room = iter.next();
                room.removeMessageListener(mChatListener);
            }
        }

        if (mOpSetFile != null)
        {
            mOpSetFile.removeFileTransferListener(mChatListener);
        }

        mIMProviderService = null;
        mUserAccount = null;
        mOpSet = null;
        mOpSetGroup = null;
        mOpSetFile = null;
    }

    @Override
    public WISPANamespace getNamespace()
    {
        return NAMESPACE;
    }

    @Override
    public void addWispaEventListeners()
    {
        super.addWispaEventListeners();
        mConnector.addEventListener(NAMESPACE, WISPAAction.LIST, this::handleList);
        mConnector.addEventListener(NAMESPACE, WISPAAction.CREATE, this::handleCreate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.UPDATE, this::handleUpdate);
        mConnector.addEventListener(NAMESPACE, WISPAAction.DELETE, this::handleDelete);
        mConnector.addEventListener(NAMESPACE, WISPAAction.ACTION, this::handleAction);
        sLog.debug("Event listeners added");
    }

    @Override
    public void removeListeners()
    {
        super.removeListeners();
        mConnector.removeEventListener(NAMESPACE, WISPAAction.LIST);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.CREATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.UPDATE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.DELETE);
        mConnector.removeEventListener(NAMESPACE, WISPAAction.ACTION);
        sLog.debug("Event listeners removed");
    }

    /**
     * Matches a chatRoom using the provided identifier
     *
     * @param uid the chat uid
     * @return a chatRoom object, null if not found
     */
    private ChatRoom getChatRoomFromUID(String uid)
    {
        ChatRoom room = null;
        try
        {
            room = mOpSetGroup.findRoom(uid);
        }
        catch (OperationFailedException e)
        {
            sLog.error("No chat room found for given ID");
            return null;
        }
        catch (OperationNotSupportedException e)
        {
            sLog.error("No chat room found for given ID");
        }
        return room;
    }

    public void handleAction(SocketIOClient client, MultiTypeArgs args,
                             AckRequest ackSender)
    {
        sLog.entry();
        sLog.wispa("Handle messaging action in message, correlator: " + args.get(1));

        // Send an ack so the client knows the message has been processed here.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.entry();
            Messaging.MessagingAction messagingAction;
            try
            {
                // Parse in object
                messagingAction =
                        Messaging.MessagingAction.parseFrom(
                                MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing messaging action data: " + e);
                sLog.exit();
                return;
            }
            sLog.wispa("Process messaging action: " +
                    sanitiseMessagingActionForLogging(messagingAction) +
                    " in message, correlator: " + args.get(1));
            String showChatHistoryAddress = messagingAction.getShowChatHistory();
            String markChatReadUid = messagingAction.getMarkChatRead();
            String showUpdateSubject = messagingAction.getShowUpdateSubject();
            String showAddParticipants = messagingAction.getShowAddParticipants();
            String openFileUid = messagingAction.getOpenFileFromTransferUid();
            if (!showChatHistoryAddress.equals(""))
            {
                sLog.info("Show chat history UI for selected contact action");
                MetaContact metaContact = mMetaContactListService
                        .findMetaContactByContact(showChatHistoryAddress,
                                mUserAccount.getAccountUniqueID());
                // Lookup order is contact address, then SMS number, then any number, then group
                // chat id. If all of these fail, the history is shown for the raw address.
                if (metaContact != null)
                {
                    mUIService.showChatHistory(metaContact);
                    return;
                }
                // Try to find metacontact by matching entered veridical number
                metaContact = mMetaContactListService
                        .findMetaContactForSmsNumber(showChatHistoryAddress);
                if (metaContact != null)
                {
                    mUIService.showChatHistory(metaContact);
                    return;
                }
                // Try to find metacontact by any of its numbers
                List<MetaContact> contactsByNumber = mMetaContactListService
                        .findMetaContactByNumber(showChatHistoryAddress);
                if (contactsByNumber.size() > 0 && contactsByNumber.get(0) != null)
                {
                    metaContact = contactsByNumber.get(0);
                    mUIService.showChatHistory(metaContact);
                    return;
                }
                // uid could be a chat UID (for a group chat)
                ChatRoom room = getChatRoomFromUID(showChatHistoryAddress);
                if (room != null)
                {
                    mUIService.showGroupChatHistory(room);
                    return;
                }
                // All else failed so show the history for the raw address
                mUIService.showChatHistory(showChatHistoryAddress);
            }
            else if (!markChatReadUid.equals(""))
            {
                sLog.info("Mark all messages in chat as read action");
                // The uid's leading prefix is stripped to get the raw address. File uids are handled
                // by the file history service, and all other uids by message history.
                String markChatReadAddress = markChatReadUid.replaceFirst("^(im|sms|file)-", "");
                if (!markChatReadUid.startsWith(FILEUID))
                {
                    mMessageHistoryService.updateReadStatusToReadForAllUnread(markChatReadAddress);

                    // send chat message delta
                    List<MessageEvent> messages =
                            mMessageHistoryService
                                    .findLastForThread(markChatReadAddress, 25);
                    Messaging.Chat chat = createWISPAChatFromMessageEvents(messages, false);
                    if (isValidWISPAChat(chat))
                    {
                        sendEvent(WISPAAction.DATA, chat);
                    }
                }
                else
                {
                    mFileHistoryService.updateAttentionState(markChatReadAddress, false);
                    // send file transfer delta
                    List<FileRecord> fileMessages =
                            mFileHistoryService.findLastForJid(markChatReadAddress, 25);
                    Messaging.Chat fileChat =
                            createWISPAFileTransferChat(fileMessages, false, false);
                    if (isValidWISPAChat(fileChat))
                    {
                        sendEvent(WISPAAction.DATA, fileChat);
                    }
                }
            }
            else if (!showUpdateSubject.equals(""))
            {
                // Give user a way to manually update the subject of the group chat
                ChatRoom room = getChatRoomFromUID(showUpdateSubject);
                mUIService.showUpdateGroupChatSubjectWindow(room);
            }
            else if (!showAddParticipants.equals(""))
            {
                ChatRoom room = getChatRoomFromUID(showAddParticipants);
                mUIService.showAddChatParticipantsDialog(room);
            }
            else if (!openFileUid.equals(""))
            {
                FileRecord fileRecord =
                        mFileHistoryService.findByID(openFileUid);
                File file = (fileRecord != null) ? fileRecord.getFile() : null;
                if (file != null)
                {
                    try
                    {
                        mUIService.bringToFront();
                        FileUtils.openFileOrFolder(file);
                    }
                    catch (IOException e)
                    {
                        sLog.warn("Failed to open file - the specified file has no "
                          + "associated application or the associated application failed "
                          + "to be launched");
                        notifyElectronDisplayUnableToOpenFile(
                                file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.NO_APPLICATION_SET_TO_OPEN_FILE);
                    }
                    // Specific error handling so we can display error dialogs to the user
                    catch (IllegalArgumentException | NullPointerException e)
                    {
                        sLog.warn("Failed to open file - file doesn't exist or is null");
                        notifyElectronDisplayUnableToOpenFile(
                                file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.FILE_NOT_EXIST);
                    }
                    catch (SecurityException e)
                    {
                        sLog.warn("Failed to open file - the thread doesn't have "
                                + "permission to spawn a subprocess, or we don't have read "
                                + "permission");
                        notifyElectronDisplayUnableToOpenFile(
                                file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.NO_PERMISSION_TO_OPEN_FILE);
                    }
                    catch (Exception e)
                    {
                        sLog.warn("Failed to open file - other");
                        notifyElectronDisplayUnableToOpenFile(
                                file.getAbsolutePath(),
                                Messaging.OpenFileFailedReason.UNRECOGNIZED);
                    }
                }
            }
            else if (messagingAction.getShowCreateGroupChat())
            {
                sLog.info("Show new group chat window");
                mUIService.showNewGroupChatWindow();
            }
            else if (!messagingAction.getSelectedContact().equals(""))
            {
                String uidContact = messagingAction.getSelectedContact();
                MetaContact metaContact =
                        mMetaContactListService.findMetaContactByMetaUID(uidContact);
                // findMetaContactByMetaUID returns null for an unknown uid: nothing to subscribe.
                if (metaContact != null && metaContact.getBGContact() != null)
                {
                    sLog.info("Add selected contact as buddy");
                    // Subscribe to contacts for presence
                    ((OperationSetPersistentPresenceJabberImpl) mPresenceOpSet)
                            .subscribeToIMContact(metaContact.getBGContact());
                }
            }
            else
            {
                sLog.error("Unknown messaging action");
            }
            sLog.exit();
        });
        ensureActionRuns("processMessagingAction",
                processThread);
        sLog.exit();
    }

    public void handleList(SocketIOClient client, MultiTypeArgs args, AckRequest ackSender)
    {
        // The flag is set before the ack and before the worker is queued, so updates that arrive
        // from now on are held until the list has been sent.
        synchronized (chatHistoryRetrievalLock)
        {
            chatHistoryRetrievalInProgress = true;
        }
        sLog.wispa("Handle list chats in message, correlator: " + args.get(1));
        ackSender.sendAckData();
        sendMessageListThread((Integer) args.get(1));
    }

    /**
     * Thread to get and send a ChatList to the Backend
     *
     * @param correlator The request number, or -1 if it has come from the backend.
     */
    private void sendMessageListThread(Integer correlator)
    {
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            if (correlator == -1)
            {
                sLog.wispa("Process list recent chats request from Backend");
            }
            else
            {
                sLog.wispa(
                        "Process list recent chats request in message, correlator: " + correlator);
            }
            // Pull the last 25 messages per thread for messages and for files.
            List<List<MessageEvent>> messageHistory =
                    mMessageHistoryService.findLastForAllThreads(25);
            List<List<FileRecord>> fileHistory =
                    mFileHistoryService.findLastForAll(25);
            Messaging.ChatList chats = createWISPAChatList(messageHistory, fileHistory);
            sendEvent(WISPAAction.DATA_LIST, chats);
            // Now event has been sent with db data, we can process any updates in the queue in the correct order
            synchronized (chatHistoryRetrievalLock)
            {
                sLog.info("Completed query for the chat history."
                        + " Will now process " + queuedUpdatesWhileRetrievingChatHistory.size()
                        + " messages received while querying");
                processQueuedChatUpdates();
                chatHistoryRetrievalInProgress = false;
            }
        });
        ensureActionRuns("processListMessageHistory", processThread);
    }

    public void handleCreate(SocketIOClient client, MultiTypeArgs args,
                             AckRequest ackSender)
    {
        sLog.wispa("Handle create chat message in message, correlator: " + args.get(1));
        // Send an ack so the client knows the message has been processed here.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            Messaging.ChatMessage chatMessage;
            try
            {
                // Parse in object
                chatMessage =
                        Messaging.ChatMessage.parseFrom(
                                MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing chat data: " + e);
                return;
            }
            sLog.wispa("Process create chat message, " + sanitiseChatMessageForLogging(chatMessage)
                    + " in message, correlator: " + args.get(1));
            // Get content
            String address = chatMessage.getRecipient().getValue();
            String content = chatMessage.getContent();
            ImMessage message = mOpSet.createMessage(content);
            Messaging.MessageType type = chatMessage.getType();
            boolean sendIMAnalytic = false;
            // See what type of message this is
            if (type == Messaging.MessageType.SMS)
            {
                mOpSet.sendInstantMessage(address, message);
                sendIMAnalytic = true;
            }
            else if (type == Messaging.MessageType.GROUP)
            {
                ChatRoom room = getChatRoomFromUID(address);
                try
                {
                    if (room != null)
                    {
                        room.sendMessage(message, false);
                        mAnalyticsService.onEvent(AnalyticsEventType.SEND_GROUP_IM);
                    }
                }
                catch (OperationFailedException e)
                {
                    sLog.error("Failed to send group chat message");
                }
            }
            else
            {
                MetaContact metaContact =
                        mMetaContactListService.findMetaContactByContact(address,
                                mUserAccount.getAccountUniqueID());
                if (metaContact == null)
                {
                    sLog.error("No contact to send the message to");
                    return;
                }
                Contact contact = metaContact.getIMContact();
                if (type == Messaging.MessageType.IM)
                {
                    mOpSet.sendInstantMessage(contact, message);
                    sendIMAnalytic = true;
                }
                else if (type == Messaging.MessageType.FILE_TRANSFER)
                {
                    // For a file transfer, the message content is the file path to send.
                    mOpSetFile.sendFile(contact, content, null);
                }
            }
            if (sendIMAnalytic)
            {
                mAnalyticsService.onEvent(AnalyticsEventType.SEND_IM);
            }
        });
        ensureActionRuns("processCreateMessage", processThread);
    }

    public void handleDelete(SocketIOClient client, MultiTypeArgs args,
                             AckRequest ackSender)
    {
        sLog.wispa("Handle delete chat message in message, correlator: " + args.get(1));
        // Send an ack so the client knows the message has been processed here.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            Messaging.ChatMessage chatMessage;
            try
            {
                // Parse in object
                chatMessage =
                        Messaging.ChatMessage.parseFrom(
                                MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing chat data: " + e);
                return;
            }
            sLog.wispa("Process delete chat message, " + sanitiseChatMessageForLogging(chatMessage)
                    + " in message, correlator: " + args.get(1));
            // Find the message and delete it
            String uid = chatMessage.getUid();
            FileRecord fileRecord = mFileHistoryService.findByID(uid);
            if (fileRecord != null)
            {
                mFileHistoryService.removeByID(uid);
                Messaging.Chat fileChat =
                        createWISPAFileTransferChat(
                                Collections.singletonList(fileRecord), true, false);
                if (isValidWISPAChat(fileChat))
                {
                    sendEvent(WISPAAction.DELETED, fileChat);
                }
            }
            MessageEvent message = mMessageHistoryService.findById(uid);
            if (message != null)
            {
                mMessageHistoryService.removeByID(uid);
                Messaging.Chat chat =
                        createWISPAChatFromMessageEvents(
                                Collections.singletonList(message), true);
                if (isValidWISPAChat(chat))
                {
                    sendEvent(WISPAAction.DELETED, chat);
                }
            }
        });
        ensureActionRuns("processCreateMessage", processThread);
    }

    public void handleUpdate(SocketIOClient client, MultiTypeArgs args,
                             AckRequest ackSender)
    {
        sLog.wispa("Handle update chat in message, correlator: " + args.get(1));
        // Send an ack so the client knows the message has been processed here.
        ackSender.sendAckData();

        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Process update chat in message, correlator: " + args.get(1));
            Messaging.Chat chat;
            try
            {
                // Parse in object
                chat = Messaging.Chat.parseFrom(
                        MessageHelper.unwrapData((byte[]) args.get(0)));
            }
            catch (InvalidProtocolBufferException e)
            {
                sLog.error("Error parsing chat data: " + e);
                return;
            }

            if (chat.getMessageCount() != 0 && chat.getMessage(0).hasFileTransferInfo())
            {
                String transferUID = chat.getMessage(0).getUid();
                sLog.wispa("Handle update file transfer with UID: " + transferUID);
                // State of a transfer has changed. Update Jitsi's file transfer accordingly
                Messaging.TransferStatus status =
                        chat.getMessage(0).getFileTransferInfo().getTransferStatus();
                switch (status)
                {
                    case TRANSFER_WAITING:
                        // Resending a waiting transfer reuses the stored record's file, contact
                        // and ID, so the record must already exist for this UID.
                        FileRecord storedFileRecord =
                                mFileHistoryService.findByID(transferUID);
                        mOpSetFile.sendFile(
                                storedFileRecord.getContact(),
                                storedFileRecord.getFile().getAbsolutePath(),
                                storedFileRecord.getID());
                        break;
                    case TRANSFER_PREPARING:
                        mOpSetFile.acceptFileTransfer(transferUID);
                        break;
                    case TRANSFER_CANCELLED:
                        mOpSetFile.cancelFileTransfer(transferUID);
                        break;
                    default:
                        break;
                }
            }
            else
            {
                sLog.wispa("Handle update group chat");
                // Change in group chat
                ChatRoom room = getChatRoomFromUID(chat.getUid());
                if (room == null)
                {
                    sLog.error("No matching chat room found to update");
                    return;
                }
                Boolean leaveChat = null;
                Boolean toggleMute = null;
                if (chat.hasGroupChatInfo())
                {
                    Messaging.GroupChatInfo groupChatInfo = chat.getGroupChatInfo();
                    leaveChat = groupChatInfo.hasHasLeft()
                            ? groupChatInfo.getHasLeft() : null;
                    toggleMute = groupChatInfo.hasIsMuted()
                            ? groupChatInfo.getIsMuted() : null;
                }
                if (chat.hasOtherParticipants())
                {
                    Iterator<ChatRoomMember> currentMembers = room.getMembers().iterator();
                    List<Messaging.ChatAddress> participants =
                            chat.getOtherParticipants().getParticipantList();
                    List<String> participantAddresses = new ArrayList<>();
                    for (Messaging.ChatAddress participant : participants)
                    {
                        participantAddresses.add(participant.getValue());
                    }
                    // If members have left, remove from group chat
                    while (currentMembers.hasNext())
                    {
                        ChatRoomMember member = currentMembers.next();
                        String memberAddress = member.getContactAddressAsString();
                        // If we are not in the chat, we have left the chat. No need to remove
                        // ourselves. If we are in the chat, don't allow us to remove ourselves
                        // as the list of remaining participants will only contain participants
                        // other than ourself.
                        if (!participantAddresses.contains(memberAddress) &&
                                !memberAddress.equals(mUserAccount.getAccountAddress()))
                        {
                            MetaContact metaContact =
                                    mMetaContactListService.findMetaContactByContact(
                                            memberAddress,
                                            mUserAccount.getAccountUniqueID());
                            mUIService.showRemoveDialog(metaContact, member);
                        }
                    }
                }
                else if (leaveChat != null && leaveChat)
                {
                    mUIService.showLeaveDialog(room);
                }
                else if (toggleMute != null && toggleMute != room.isMuted())
                {
                    // If the mute status has changed, toggle it
                    room.toggleMute();
                    // Notify backend of UI update
                    List<MessageEvent> messages =
                            mMessageHistoryService.findLastForThread(chat.getUid(), 25);
                    Messaging.Chat newChat = createWISPAChatFromMessageEvents(messages, false);
                    if (isValidWISPAChat(newChat))
                    {
                        sendEvent(WISPAAction.DATA, newChat);
                    }
                }
            }
        });
        ensureActionRuns("processUpdateChat", processThread);
    }

    /**
     * Callback for any Jitsi events which need passing to the integration
     * backend. This is called by WISPAChatListener.
     *
     * If a list of recent messages/query for the database is in progress, the data will be added
     * to a list and processed once this has completed.
     *
     * @param data Chat message data to reprocess and send to the backend.
     */
    public void notifyUpdateChat(Object data)
    {
        synchronized (chatHistoryRetrievalLock)
        {
            // While the history query runs, updates are queued instead of sent. This stops a live
            // update reaching the backend before the DATA_LIST snapshot and then being overwritten
            // by it.
            if (chatHistoryRetrievalInProgress)
            {
                queuedUpdatesWhileRetrievingChatHistory.add(data);
                sLog.debug("Now " + queuedUpdatesWhileRetrievingChatHistory.size()
                        + " chat updates queued");
                return;
            }
        }
        notifyUpdateChatProcessing(data);
    }

    /** Generates and send a chat list to the Backend */
    public void notifyChatList()
    {
        // A value of -1 means the RPC request has come from the Backend.
        sendMessageListThread(-1);
    }

    /**
     * Actually handles sending the data to the backend to update chat info.
     */
    private void notifyUpdateChatProcessing(Object data)
    {
        if (data instanceof MessageEvent)
        {
            // Received a new incoming/outgoing message
            notifyUpdateChatMessage((MessageEvent) data);
        }
        else if (data instanceof LocalUserChatRoomPresenceChangeEvent)
        {
            // Event when local user joins/leaves a group chat
            notifyUpdateGroupChatPresence((LocalUserChatRoomPresenceChangeEvent) data);
        }
        else if (data instanceof ChatRoomPropertyChangeEvent)
        {
            // Subject change event in group chat
            notifyUpdateGroupChatSubject((ChatRoomPropertyChangeEvent) data);
        }
        else if (data instanceof FileTransferRequestEvent)
        {
            // Incoming file transfer request
            notifyUpdateFileTransferRequest((FileTransferRequestEvent) data);
        }
        else if (data instanceof FileTransferCreatedEvent)
        {
            // Outgoing file transfer added to queue
            notifyUpdateFileTransferCreated((FileTransferCreatedEvent) data);
        }
        else if (data instanceof FileTransferStatusChangeEvent)
        {
            // Incoming/Outgoing file transfer completed
            notifyUpdateFileTransferStatusChange((FileTransferStatusChangeEvent) data);
        }
        else if (data instanceof FileTransferProgressEvent)
        {
            // Progress updates are throttled so that they don't spam the backend.
            notifyUpdateFileTransferProgressChange((FileTransferProgressEvent) data);
        }
    }

    /**
     * Sends information on the file transfer progress to the backend. This information is
     * retrieved from the event received, and the rest of the information is retrieved from
     * the FileHistoryTable.
     *
     * @param event The FileTransferProgressEvent with the latest progress data.
     */
    private synchronized void notifyUpdateFileTransferProgressChange(FileTransferProgressEvent event)
    {
        // Avoid spamming the backend
        String transferId = event.getFileTransfer().getID();
        Long lastTimeUpdated = mProgressUpdateLastSendTime.get(transferId);
        // Progress events for one transfer are throttled to at most one send every 200 ms. For
        // example, a send at t=1000 drops events at 1100 and 1199, and the next one allowed is at
        // t=1200 or later.
        if(lastTimeUpdated != null
                && System.currentTimeMillis() - lastTimeUpdated < 200)
        {
            return;
        }

        FileRecord storedFileRecord = mFileHistoryService.findByID(transferId);
        if (storedFileRecord == null)
        {
            return;
        }
        FileRecord fileRecord = new FileRecord(storedFileRecord.getContact(),
                storedFileRecord.isInbound(),
                storedFileRecord.getTimestamp(),
                storedFileRecord.getFile(),
                storedFileRecord.getStatus(),
                storedFileRecord.getID(),
                storedFileRecord.getAttention(),
                event.getProgress(),
                event.getFileTransfer().getFileSize());
        notifyUpdateFileTransfer(fileRecord, true);
        // The timestamp is only recorded after a successful send, so dropped events never push the
        // next allowed send further back.
        mProgressUpdateLastSendTime.put(transferId, System.currentTimeMillis());
    }

    /**
     * Creates a file record and reports a file transfer request to the backend.
     *
     * @param event The event describing the new file transfer request.
     */
    private void notifyUpdateFileTransferRequest(FileTransferRequestEvent event)
    {
        sLog.debug("Notify file transfer request");
        IncomingFileTransferRequest fileTransferRequest = event.getRequest();
        FileRecord fileRecord = mFileHistoryService.findByID(fileTransferRequest.getID());
        File file = new File(fileTransferRequest.getFileName());
        boolean isNew = false;
        if (fileRecord == null)
        {
            fileRecord = new FileRecord(fileTransferRequest.getSender(),
                    true,
                    event.getTimestamp(),
                    file,
                    FileHistoryTable.STATUS.WAITING,
                    fileTransferRequest.getID(),
                    true,
                    0,
                    fileTransferRequest.getFileSize());
            isNew = true;
        }

        notifyUpdateFileTransfer(fileRecord, isNew);
    }

    /**
     * Creates a file record and reports the new file transfer to the backend.
     *
     * @param event The event describing the new file transfer.
     */
    private void notifyUpdateFileTransferCreated(FileTransferCreatedEvent event)
    {
        sLog.debug("Notify file transfer created");
        FileTransfer fileTransfer = event.getFileTransfer();
        // Direction 1 is an incoming transfer
        boolean isIncoming = fileTransfer.getDirection() == FileTransfer.IN;
        FileHistoryTable.STATUS status = isIncoming
                ? FileHistoryTable.STATUS.PREPARING : FileHistoryTable.STATUS.WAITING;
        FileRecord fileRecord = new FileRecord(fileTransfer.getContact(),
                isIncoming,
                event.getTimestamp(),
                fileTransfer.getLocalFile(),
                status,
                fileTransfer.getID(),
                false,
                0,
                fileTransfer.getFileSize());

        notifyUpdateFileTransfer(fileRecord, !isIncoming);
    }

    /**
     * Updates the file record status to reflect the current state of the file, and reports
     * the changes to the backend.
     *
     * @param event The event describing the change in status.
     */
    private void notifyUpdateFileTransferStatusChange(FileTransferStatusChangeEvent event)
    {
        sLog.debug("Notify file transfer status changed");
        // Update Jitsi's file history for this transfer, and notify Electron
        FileTransfer fileTransfer = event.getFileTransfer();

        FileRecord storedFileRecord = mFileHistoryService.findByID(fileTransfer.getID());
        if(storedFileRecord == null)
        {
            sLog.warn("File transfer doesn't exist to update status");
            return;
        }
        // Ignore status changes of transfers that have already failed
        if (event.getOldStatus() != FileTransfer.FAILED && event.getOldStatus() != 7)
        {
            FileHistoryTable.STATUS status;
            switch (event.getNewStatus())
            {
                case FileTransfer.COMPLETED:
                    status = FileHistoryTable.STATUS.COMPLETED;
                    break;
                case FileTransfer.CANCELED:
                    status = FileHistoryTable.STATUS.CANCELED;
                    break;
                case FileTransfer.FAILED:
                case 7:
                    status = FileHistoryTable.STATUS.FAILED;
                    break;
                case FileTransfer.REFUSED:
                    status = FileHistoryTable.STATUS.REFUSED;
                    break;
                case FileTransfer.IN_PROGRESS:
                    status = FileHistoryTable.STATUS.ACTIVE;
                    break;
                case FileTransfer.WAITING:
                    status = FileHistoryTable.STATUS.WAITING;
                    break;
                case FileTransfer.PREPARING:
                    status = FileHistoryTable.STATUS.PREPARING;
                    break;
                default:
                    status = FileHistoryTable.STATUS.FAILED;
                    break;
            }
            FileRecord fileRecord = new FileRecord(storedFileRecord.getContact(),
                    storedFileRecord.isInbound(),
                    storedFileRecord.getTimestamp(),
                    storedFileRecord.getFile(),
                    status,
                    storedFileRecord.getID(),
                    storedFileRecord.getAttention(),
                    fileTransfer.getTransferedBytes(),
                    fileTransfer.getFileSize());
            notifyUpdateFileTransfer(fileRecord, false);
        }
    }

    /**
     * Creates a FileTransfer Chat object and sends a DATA event to the backend.
     *
     * @param fileRecord The FileRecord information to send.
     * @param isNew Whether the FileRecord represents a new file transfer or not.
     */
    private void notifyUpdateFileTransfer(FileRecord fileRecord, boolean isNew)
    {
        // A fair lock, shared by all instances, so file transfer updates are sent one at a time in
        // the order they ask for the lock.
        mFileStatusUpdateLock.lock();
        try
        {
            sLog.debug("Notify of a file transfer update");
            Messaging.Chat chat =
                    createWISPAFileTransferChat(
                            Collections.singletonList(fileRecord), true, isNew);
            if (isValidWISPAChat(chat))
            {
                sendEvent(WISPAAction.DATA, chat);
            }
        }
        finally
        {
            mFileStatusUpdateLock.unlock();
        }
    }

    /**
     * Notifies the backend about a change in the subject of a group chat.
     *
     * @param event The event describing the change in subject.
     */
    private void notifyUpdateGroupChatSubject(ChatRoomPropertyChangeEvent event)
    {
        sLog.debug("Updating group chat subject");
        notifyUpdateGroupChatInfo(event.getSourceChatRoom().getIdentifier().toString());
    }

    /**
     * Notifies the backend of any changes in the presence of the local user in a group chat.
     *
     * @param event The event describing the change in status.
     */
    private void notifyUpdateGroupChatPresence(LocalUserChatRoomPresenceChangeEvent event)
    {
        sLog.debug("Updating group chat presence");
        notifyUpdateGroupChatInfo(event.getChatRoom().getIdentifier().toString());
    }

    /**
     * Retrieves the messages in a group chat and sends a DATA event to the backend with
     * the new information.
     *
     * @param chatRoomUID The UID of the group chat to update.
     */
    private void notifyUpdateGroupChatInfo(String chatRoomUID)
    {
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify of a group chat update");
            List<MessageEvent> messages =
                    mMessageHistoryService.findLastForThread(chatRoomUID, 25);
            Messaging.Chat chat = createWISPAChatFromMessageEvents(messages, false);
            if (isValidWISPAChat(chat))
            {
                sendEvent(WISPAAction.DATA, chat);
            }
        });
        ensureActionRuns("notifyUpdateGroupChatSubject", processThread);
    }

    /**
     * Processes a MessageEvent and sends the information to the backend.
     *
     * @param message The event to process.
     */
    private void notifyUpdateChatMessage(MessageEvent message)
    {
        WISPAProcessThread processThread = new WISPAProcessThread(() ->
        {
            sLog.debug("Notify of a chat message update");
            // Only track analytics on incoming messages
            if (mUserAccount == null ||
                    !mUserAccount.getAccountAddress().equals(message.getContactAddress()))
            {
                // Log the type of the received message
                if (message instanceof MessageReceivedEvent)
                {
                    String imType = message.getMessageType()
                                    .equals("IncomingMessage")
                            ? ImType.CHAT.getValue$maxanalytics()
                            : ImType.SMS.getValue$maxanalytics();
                    mInsightsService.logEvent(new InsightsEvent("IM - Receive message", "Type", imType));
                }
                else if (message instanceof ChatRoomMessageReceivedEvent
                    && message.getMessageType().equals("IncomingMessage"))
                {
                    mInsightsService.logEvent(new InsightsEvent("IM - Receive message", "Type", ImType.GROUP_CHAT.getValue$maxanalytics()));
                }
                mAnalyticsService.onEventWithIncrementingCount(
                        AnalyticsEventType.RECEIVE_IM, new ArrayList<>());
            }
            // If this is a STATUS change (i.e. user joined group chat)
            // Update chat name as well in case it is missing
            if (message.getEventType() == MessageEvent.STATUS_MESSAGE)
            {
                notifyUpdateGroupChatInfo(message.getPeerIdentifier());
            }
            Messaging.Chat chat =
                    createWISPAChatFromMessageEvents(
                            Collections.singletonList(message), true);
            if (isValidWISPAChat(chat))
            {
                sendEvent(WISPAAction.DATA, chat);
            }
        });
        ensureActionRuns("notifyUpdateChatMessage", processThread);
    }

    /**
     * Creates a motion to send to the Backend to open a group chat window
     *
     * @param chatRoom The chat room to display.
     */
    public void notifyDisplayGroupChat(ChatRoom chatRoom)
    {
        sLog.debug("Notify Electron to display a group chat");
        Messaging.MessagingMotion messagingMotion =
                Messaging.MessagingMotion.newBuilder().setDisplayGroupChat(
                        Messaging.DisplayGroupChat.newBuilder().setUid(
                                chatRoom.getIdentifier().toString())).build();
        sendEvent(WISPAAction.MOTION, messagingMotion);
    }

    /**
     * Creates a motion to send to the Backend to show a popup explaining that the chosen file
     * cannot be opened.
     *
     * @param filePath The file to open.
     * @param reason Why the file couldn't be opened.
     */
    public void notifyElectronDisplayUnableToOpenFile(String filePath, Messaging.OpenFileFailedReason reason)
    {
        sLog.debug("Notify Electron that we couldn't open a file");

        Messaging.MessagingMotion messagingMotion =
                Messaging.MessagingMotion.newBuilder().setDisplayUnableToOpenFile(
                        Messaging.DisplayUnableToOpenFilePopup.newBuilder()
                                .setFilePath(filePath)
                                .setReason(reason)).build();
        sendEvent(WISPAAction.MOTION, messagingMotion);
    }

    /**
     * Generates a ChatList object from the provided lists of message events.
     *
     * @param threads List of threads of MessageEvents
     * @param fileThreads List of threads of FileRecords
     * @return list of chats
     */
    private Messaging.ChatList
    createWISPAChatList(List<List<MessageEvent>> threads, List<List<FileRecord>> fileThreads)
    {
        sLog.entry();

        // build a list of the messages from the last conversation
        Messaging.ChatList.Builder list = Messaging.ChatList.newBuilder();

        for (List<MessageEvent> thread : threads)
        {
            if (thread.size() > 0)
            {
                Messaging.Chat chat = createWISPAChatFromMessageEvents(thread, false);
                if (isValidWISPAChat(chat))
                {
                    list.addChat(chat);
                }
            }
        }

        for (List<FileRecord> thread : fileThreads)
        {
            if (thread.size() > 0)
            {
                Messaging.Chat chat = createWISPAFileTransferChat(thread, false, false);
                if (isValidWISPAChat(chat))
                {
                    list.addChat(chat);
                }
            }
        }

        sLog.exit(new Object[]{"build list of ", list.getChatCount()});
        return list.build();
    }

    /**
     * Checks validity of chat
     *
     * @param chat the chat message
     * @return whether the chat is valid
     */
    private static boolean isValidWISPAChat(Messaging.Chat chat)
    {
        // A null chat, or one with no messages, is never sent to the backend.
        if (chat == null || chat.getMessageCount() == 0)
        {
            sLog.warn("Invalid chat message count dropping chat");
            return false;
        }
        else
        {
            return true;
        }
    }

    /**
     * Generates a Chat object for the given list of messages
     *
     * @param messages  list of messages to act as imRows for IM messages
     * @param isDelta   whether the chat is a delta i.e. contains a small number of messages
     *
     */
    private Messaging.Chat createWISPAChatFromMessageEvents(
            List<MessageEvent> messages,
            boolean isDelta)
    {
        sLog.debug("Creating WISPA chat");
        // An empty list gives null, which isValidWISPAChat then rejects.
        if (messages.isEmpty())
        {
            sLog.error("messages list is empty");
            return null;
        }

        MessageEvent message = messages.get(0);
        if (message instanceof ChatRoomMessageEvent)
        {
            return createWISPAGroupChat(messages, isDelta);
        }
        else if ((message instanceof OneToOneMessageEvent)
                || (message instanceof MessageFailedEvent))
        {
            return createWISPAOneToOneChat(messages, isDelta);
        }
        else
        {
            sLog.error("Unrecognised message event type, returning null chat");
            return null;
        }
    }

    /**
     * Gets a list of the members in the chat, excluding the local user.
     *
     * @param room The chatroom we're obtaining the participants from.
     * @param chatIdentifier The chat identifier of the room.
     * @return A Participants object containing the other people in the chat room.
     */
    private Messaging.Participants
    getOtherParticipantsInChatRoom(ChatRoom room, String chatIdentifier)
    {
        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();
        // Get members from the jitsi chat room if joined, otherwise from the
        // historical participants list (in case user has left the chat room)
        Iterator<?> memberIter;
        if(room != null && room.isJoined())
        {
            memberIter = room.getMembers().iterator();
        }
        else
        {
            memberIter = mMessageHistoryService.
                    getRoomParticipants(chatIdentifier).iterator();
        }
        while (memberIter.hasNext() )
        {
            Object nextMember = memberIter.next();
            String member;
            if (nextMember instanceof ChatRoomMember)
            {
                member = ((ChatRoomMember)nextMember).getContactAddressAsString();
            }
            else
            {
                // Participant info from the historical list
                member = (String)nextMember;
            }
            Messaging.ChatAddress memberAddress =
                    Messaging.ChatAddress.newBuilder().setValue(member).build();
            // A participant is added once only: the running builder is rebuilt to check for a
            // duplicate address, and the local user's own address is always skipped. Both joined
            // members and historical string entries go through the same filter.
            if (!participants.build().getParticipantList()
                    .contains(memberAddress) &&
                    (mUserAccount == null ||
                            !mUserAccount.getAccountAddress().equals(member)))
            {
                participants.addParticipant(memberAddress);
            }
        }
        return participants.build();
    }

    /**
     * Generates a Chat protobuf object from a list of file transfer messages, representing
     * a single one to one chat.
     *
     * @param messages The list of file transfer data to convert to a chat object.
     * @param isDelta Whether the information contains a small delta to add to Backend data.
     */
    private synchronized Messaging.Chat
    createWISPAFileTransferChat(List<FileRecord> messages, boolean isDelta, boolean isNew)
    {
        sLog.debug("Creating one to one chat from file transfer messages");
        if (messages.size() == 0)
        {
            return null;
        }

        // build a list of the messages from the last conversation
        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();

        List<Messaging.ChatMessage> chatMessages = new ArrayList<>();
        for (FileRecord message : messages)
        {
            // only a delta can mark the transfer as new
            chatMessages.add(
                    createWISPAChatMessage(message, isDelta ? isNew : isDelta));
        }

        // add the peer id as a participant
        FileRecord message = messages.get(0);
        Contact peer = message.getContact();
        // A transfer with no contact gets an empty peer, which gives the uid "file-".
        String peerId = (peer != null) ? peer.getAddress() : "";

        Messaging.ChatAddress peerAddress =
                Messaging.ChatAddress.newBuilder().setValue(peerId).build();
        participants.addParticipant(peerAddress);

        String uid = FILEUID + peerId;
        return createWISPAChatFromMessages(chatMessages, uid, participants.build(), isDelta, null);
    }

    /**
     * Generates a Chat protobuf object from a list of messages, representing
     * a single group chat.
     *
     * @param messages The list of messages to convert into a chat object.
     * @param isDelta Whether the information contains a small delta to add to Backend data.
     *
     * @return Chat protobuf object.
     */
    @VisibleForTesting
    public Messaging.Chat
    createWISPAGroupChat(List<MessageEvent> messages,
                                         boolean isDelta)
    {
        sLog.debug("Creating group chat from group chat messages");
        List<Messaging.ChatMessage> chatMessages = new ArrayList<>();
        for (MessageEvent message : messages)
        {
            Messaging.ChatMessage chatMessageToAdd = null;
            if (message instanceof ChatRoomMessageDeliveryFailedEvent)
            {
                chatMessageToAdd =
                        createWISPAChatMessage((ChatRoomMessageDeliveryFailedEvent) message);
            }
            else if (message instanceof ChatRoomMessageEvent)
            {
                chatMessageToAdd = createWISPAChatMessage((ChatRoomMessageEvent) message);
            }
            // createWISPAChatMessage returns null for some messages so we don't need to
            // include them.
            if (chatMessageToAdd != null)
            {
                chatMessages.add(chatMessageToAdd);
            }
        }

        // Create a dummy user joining group chat message as no message for this chat
        // could be converted.
        if (chatMessages.isEmpty() && !messages.isEmpty())
        {
            ChatRoomMessageEvent firstMessage = (ChatRoomMessageEvent) messages.get(0);
            chatMessages.add(createWISPAJoinGroupChatMessage(firstMessage));
        }

        // Other participants are all entries in the participant list, minus local user
        ChatRoomMessageEvent firstMessage = (ChatRoomMessageEvent) messages.get(0);
        ChatRoomMessageEvent lastMessage = (ChatRoomMessageEvent)
                messages.get(messages.size() - 1);
        ChatRoom room = lastMessage.getChatRoom();
        String chatIdentifier = lastMessage.getPeerIdentifier();
        if(room == null)
        {
            room = getChatRoomFromUID(chatIdentifier);
        }
        if (room == null)
        {
            sLog.debug("Can't match group chat messages to chatRoom yet, "
                    + "getting groupChatInfo from latest message");
        }
        // Get subject info either from jitsi's chat room, or as part of the message event
        // when the jitsi chatRoom object isn't available or has no subject information.
        String subject = (room != null && room.getSubject() != null) ? room.getSubject()
                : lastMessage.getSubject();
        subject = (subject == null) ? firstMessage.getSubject() : subject;
        // If room is null, use the last message to tell whether the chat is still joined
        boolean joined = room == null ? !lastMessage.isConversationClosed() : room.isJoined();
        boolean muted = room == null ? false : room.isMuted();

        Messaging.GroupChatInfo groupChatInfo = Messaging.GroupChatInfo.newBuilder()
                .setSubject(subject)
                .setHasLeft(!joined)
                .setIsMuted(muted)
                .build();
        return createWISPAChatFromMessages(chatMessages, chatIdentifier,
                getOtherParticipantsInChatRoom(room, chatIdentifier), isDelta, groupChatInfo);
    }

    /**
     * Generates a Chat protobuf object from a list of messages, representing
     * a single one to one chat.
     *
     * @param messages The list of messages to convert into a Chat object.
     * @param isDelta Whether the information contains a small delta to add to Backend data.
     *
     * @return Chat protobuf object.
     */
    private Messaging.Chat createWISPAOneToOneChat(
            List<MessageEvent> messages,
            boolean isDelta)
    {
        sLog.debug("Creating one to one chat from messages");
        // build a list of the messages from the last conversation
        Messaging.Participants.Builder participants = Messaging.Participants.newBuilder();

        List<Messaging.ChatMessage> chatMessages = new ArrayList<>();
        for (MessageEvent message : messages)
        {
            if (message instanceof OneToOneMessageEvent)
            {
                chatMessages.add(createWISPAChatMessage((OneToOneMessageEvent) message));
            }
            else if (message instanceof MessageFailedEvent)
            {
                chatMessages.add(createWISPAChatMessage((MessageFailedEvent) message));
            }
        }

        // add the peer id as a participant
        MessageEvent message = messages.get(0);
        String peerId = message.getPeerIdentifier();

        // set the uid to include a label denoting SMS or IM (event type 3 is SMS)
        String uid;
        // Event type 3 is SMS. The peer number is normalised before it goes into the uid, so the
        // same number always maps to one "sms-" chat uid.
        if (message.getEventType() == MessageEvent.SMS_MESSAGE)
        {
            peerId = mPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            uid = SMSUID + peerId;
        }
        else
        {
            uid = IMUID + peerId;
        }

        Messaging.ChatAddress peerAddress =
                Messaging.ChatAddress.newBuilder().setValue(peerId).build();
        participants.addParticipant(peerAddress);

        return createWISPAChatFromMessages(chatMessages, uid, participants.build(), isDelta, null);
    }

    /**
     * Generates a Chat object.
     *
     * @param messages the list of Jitsi messages that make up the chat
     * @param uid  a unique identifier for the chat
     * @param participants the list of participants in the chat.
     * @param isDelta whether the chat should be treated as a delta to the backend copy
     * @param groupChatInfo the group chat info, or null for a one to one chat
     */
    private Messaging.Chat
    createWISPAChatFromMessages(List<Messaging.ChatMessage> messages,
                           String uid,
                           Messaging.Participants participants,
                           boolean isDelta,
                           Messaging.GroupChatInfo groupChatInfo)
    {
        sLog.entry();

        Messaging.Chat.Builder chatBuilder = Messaging.Chat.newBuilder();
        for (Messaging.ChatMessage message : messages)
        {
            // Null messages, such as room-authored or malformed status events, are left out of the
            // chat.
            if (message != null)
            {
                chatBuilder.addMessage(message);
            }
        }
        chatBuilder.setUid(uid)
                .setOtherParticipants(participants)
                .setIsDelta(isDelta);
        if (groupChatInfo != null)
        {
            chatBuilder.setGroupChatInfo(groupChatInfo);
        }
        Messaging.Chat chat = chatBuilder.build();
        sLog.wispa(new Object[]{"Build chat: ", Hasher.logHasher(chat.getUid())});
        sLog.debug(new Object[]{"Chat details: ", sanitiseChatForLogging(chat)});
        return chat;
    }

    /**
     * Generates a ChatMessage object for a group chat message event.
     * Note, this method returns null for messages sent by the chat room itself
     * and for malformed status messages.
     *
     * @param message A group chat message event.
     *
     * @return A chat message object, or null.
     */
    private Messaging.ChatMessage
    createWISPAChatMessage(ChatRoomMessageEvent message)
    {
        sLog.debug("Creating group chat message from message event");
        Messaging.MessageType type = Messaging.MessageType.GROUP;

        // identify status messages
        if (message.getEventType() == MessageEvent.STATUS_MESSAGE)
        {
            type = Messaging.MessageType.STATUS;
        }

        // only catch messages from the chat and from the user
        String author = "";
        if (mUserAccount == null ||
                !mUserAccount.getAccountAddress().equals(message.getContactAddress()))
        {
            author = message.getContactAddress();
            // A message whose author address equals the room identifier comes from the room itself
            // and is not shown, so null is returned.
            if (author.equals(message.getPeerIdentifier()))
            {
                return null;
            }
        }

        Messaging.StatusInfo statusInfo = null;
        String content = message.getContent();
        if (type == Messaging.MessageType.STATUS)
        {
            Messaging.StatusInfo.Builder statusInfoBuilder = Messaging.StatusInfo.newBuilder();
            // deconstruct the message bundle
            String[] splitContent = content.split(",");
            // A status message is expected as comma-separated fields: action, triggerer, and for a
            // subject change the subject itself. Fewer than two fields is malformed and the
            // message is skipped.
            if (splitContent.length < 2) return null;
            if (splitContent[0].equals(JabberActivator.GroupMembershipAction.joined.toString()))
            {
                statusInfoBuilder.setType(Messaging.StatusType.JOIN);
                content = "";
            }
            else if (splitContent[0].equals(JabberActivator.GroupMembershipAction.left.toString())
            || splitContent[0].equals(JabberActivator.GroupMembershipAction.banned.toString()))
            {
                // Removed for reasons other than leaving the chat room are called with banned,
                // but triggerer should show them as having left the chat.
                statusInfoBuilder.setType(Messaging.StatusType.LEAVE);
                content = "";
            }
            else if (splitContent[0].equals("subject"))
            {
                statusInfoBuilder.setType(Messaging.StatusType.CHANGE_SUBJECT);
                // Subject contents could have multiple comma-separated elements - recreate it
                if (splitContent.length < 3) return null;
                // A subject may itself contain commas, so every field from index 2 on is joined
                // back. For example, "subject,bob,a,b" gives the content "a,b".
                if (splitContent.length == 3)
                {
                    content = splitContent[2];
                }
                else
                {
                    content = String.join(",",
                            Arrays.copyOfRange(splitContent, 2, splitContent.length));
                }

            }
            // triggerer is the peer whose actions generated this status message
            String triggerer = "";
            // The triggerer is left blank when it is the local user, matching how the author is
            // blanked for the user's own messages.
            if (mUserAccount == null ||
                    !mUserAccount.getAccountAddress().equals(splitContent[1]))
            {
                triggerer = splitContent[1];
            }
            Messaging.ChatAddress triggererAddress =
                    Messaging.ChatAddress.newBuilder().setValue(triggerer).build();
            statusInfoBuilder.setTriggerer(triggererAddress);
            statusInfo = statusInfoBuilder.build();
        }

        return createWISPAChatMessage(
                message.getUID(),
                content,
                message.getTimestamp(),
                author,
                message.getPeerIdentifier(),
                message.isMessageRead(),
                type,
                statusInfo,
                null,
                message.isFailed(),
                false);
    }

    /**
     * Generates a ChatMessage object for a local user joining a group chat.
     * The Backend needs to know the list of members
     * in the group chat, so if no messages for this group chat exist,
     * we need to create a dummy joining message for the user to show
     * historical members. The content and other data doesn't contain usable data.
     *
     * @param message A group chat message event.
     *
     * @return A local user joining chat message object
     */
    private static Messaging.ChatMessage
    createWISPAJoinGroupChatMessage(ChatRoomMessageEvent message)
    {
        sLog.debug("Creating a dummy user joining group chat message from message event");
        Messaging.StatusType type = Messaging.StatusType.JOIN;

        Messaging.StatusInfo.Builder statusInfoBuilder = Messaging.StatusInfo.newBuilder();
        statusInfoBuilder.setType(type);
        // The triggerer is left blank as the local user's address isn't available here.
        Messaging.ChatAddress dummyTriggerer =
                Messaging.ChatAddress.newBuilder().setValue("").build();
        statusInfoBuilder.setTriggerer(dummyTriggerer);
        Messaging.StatusInfo statusInfo = statusInfoBuilder.build();

        return createWISPAChatMessage(
                message.getUID(),
                "",
                message.getTimestamp(),
                "",
                message.getPeerIdentifier(),
                message.isMessageRead(),
                Messaging.MessageType.STATUS,
                statusInfo,
                null,
                false,
                false);
    }

    /**
     * Generates a ChatMessage object for a failed group chat message.
     * Note, this method returns null for messages sent by the chat room itself.
     *
     * @param message A failed group chat message event.
     *
     * @return A group chat message object, or null.
     */
    private Messaging.ChatMessage
    createWISPAChatMessage(ChatRoomMessageDeliveryFailedEvent message)
    {
        sLog.debug("Creating group chat message from message failed event");
        Messaging.MessageType type = Messaging.MessageType.GROUP;

        // only catch messages from the chat and from the user
        String author = "";
        if (mUserAccount == null ||
                !mUserAccount.getAccountAddress().equals(message.getContactAddress()))
        {
            author = message.getContactAddress();
            if (author.equals(message.getPeerIdentifier()))
            {
                return null;
            }
        }

        String content = message.getContent();

        return createWISPAChatMessage(
                message.getUID(),
                content,
                message.getTimestamp(),
                author,
                message.getPeerIdentifier(),
                message.isMessageRead(),
                type,
                null,
                null,
                true,
                false);
    }

    /**
     * Generates a ChatMessage object for a one to one file transfer.
     *
     * @param message A file transfer record.
     * @param isNew Whether this is a new or an updated file transfer.
     *
     * @return A one to one file transfer object.
     */
    private Messaging.ChatMessage
    createWISPAChatMessage(FileRecord message, boolean isNew)
    {
        sLog.debug("Creating one to one message from file transfer record");
        Messaging.MessageType type = Messaging.MessageType.FILE_TRANSFER;

        // define the peer
        String author = "";
        String recipient = "";
        Contact peer = message.getContact();
        String peerAddress = (peer != null) ? peer.getAddress() : "";

        // are we the author or the recipent?
        if (message.isInbound())
        {
            author = peerAddress;
        }
        else
        {
            recipient = peerAddress;
        }

        // failed messages
        boolean isFailed = false;
        switch (message.getStatus())
        {
            case FAILED:
            case CANCELED:
            case REFUSED:
                isFailed = true;
                break;
            default:
                break;
        }

        // file transfer metadata
        Messaging.FileTransferInfo.Builder fileTransferInfoBuilder =
                Messaging.FileTransferInfo.newBuilder();
        // Attempt to add thumbnail only if the file exists
        File file = message.getFile();
        if (file != null)
        {
            fileTransferInfoBuilder.setFilePath(file.getAbsolutePath());
            // For images only, add base 64 images to protobuf
            if (FileUtils.isImage(file.getName()))
            {
                byte[] thumbnail =
                        mOpSetFile.getThumbnail(message.getID());
                thumbnail = (thumbnail != null)
                        ? thumbnail
                        : mOpSetFile.createThumbnail(file);
                if (thumbnail != null)
                {
                    ByteString base64Data =
                            ByteString.copyFrom(Base64.encode(thumbnail));
                    fileTransferInfoBuilder.setThumbnail(base64Data);
                }
            }
        }
        // Add status to the protobuf :
        switch (message.getStatus())
        {
            case FAILED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_FAILED);
                break;
            case CANCELED:
            case REFUSED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_CANCELLED);
                break;
            case WAITING:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_WAITING);
                break;
            case PREPARING:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_PREPARING);
                break;
            case ACTIVE:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_ACTIVE);
                break;
            case COMPLETED:
                fileTransferInfoBuilder.setTransferStatus(Messaging.TransferStatus.TRANSFER_COMPLETE);
                break;
            default:
                break;
        }

        // set file transfer progress
        long size = message.getFileSize();
        long progress = message.getProgress();
        // If the record has no size or progress, pull them from the active
        // transfer if there is one.
        if(size == 0 || progress == 0)
        {
            Object transfer =
                    ActiveFileTransferStore.getFileTransferByID(message.getID());
            if(transfer instanceof IncomingFileTransferRequest)
            {
                size = ((IncomingFileTransferRequest) transfer).getFileSize();
            }
            else if (transfer instanceof FileTransfer)
            {
                size = ((AbstractFileTransfer)transfer).getFileSize();
                progress = ((AbstractFileTransfer)transfer).getTransferedBytes();
            }
        }
        // Size and progress are narrowed to int for the protobuf fields. Values above
        // Integer.MAX_VALUE wrap around.
        fileTransferInfoBuilder.setSize((int) size);
        fileTransferInfoBuilder.setTransferredSize((int) progress);
        Messaging.FileTransferInfo fileTransferInfo = fileTransferInfoBuilder.build();
        String fileName = "Unnamed file";
        if(file != null)
        {
            fileName = file.getName();
        }

        return createWISPAChatMessage(
                message.getID(),
                fileName,
                message.getTimestamp(),
                author,
                recipient,
                !message.getAttention(),
                type,
                null,
                fileTransferInfo,
                isFailed,
                !isNew);
    }

    /**
     * Generates a ChatMessage object for a one to one message.
     *
     * @param message A OneToOneMessageEvent.
     *
     * @return A one to one ChatMessage object.
     */
    private Messaging.ChatMessage
    createWISPAChatMessage(OneToOneMessageEvent message)
    {
        sLog.debug("Creating one to one message from message event");
        Messaging.MessageType type = Messaging.MessageType.IM;

        // decide if the message is IM or SMS (event type 3 is SMS)
        if (message.getEventType() == MessageEvent.SMS_MESSAGE)
        {
            type = Messaging.MessageType.SMS;
        }

        // define the peer
        String author = "";
        String recipient = "";
        if (mUserAccount != null &&
                mUserAccount.getAccountAddress().equals(message.getContactAddress()))
        {
            // local user is the author
            String peerId = message.getPeerIdentifier();
            if (type == Messaging.MessageType.SMS)
            {
                peerId = mPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            }
            recipient = peerId;
        }
        else
        {
            author = message.getContactAddress();
        }

        return createWISPAChatMessage(
                message.getUID(),
                message.getContent(),
                message.getTimestamp(),
                author,
                recipient,
                message.isMessageRead(),
                type,
                null,
                null,
                message.isFailed(),
                false);
    }

    /**
     * Generates a ChatMessage object for a failed one to one message.
     *
     * @param message A failed message.
     *
     * @return A failed ChatMessage object.
     */
    private Messaging.ChatMessage
    createWISPAChatMessage(MessageFailedEvent message)
    {
        sLog.debug("Creating failed message from message failed event");
        // decide if the message is IM or SMS (event type 3 is SMS)
        Messaging.MessageType type = Messaging.MessageType.IM;
        if (message.getEventType() == MessageEvent.SMS_MESSAGE)
        {
            type = Messaging.MessageType.SMS;
        }

        // define the peer
        String author = "";
        String recipient = "";
        String messageContact = message.getContactAddress();
        // A failed message with no contact address is treated as outgoing, so the peer becomes the
        // recipient.
        if ((mUserAccount != null && mUserAccount.getAccountAddress()
                .equals(message.getContactAddress())) || (messageContact == null))
        {
            // local user is the author
            String peerId = message.getPeerIdentifier();
            if (type == Messaging.MessageType.SMS)
            {
                peerId = mPhoneNumberUtilsService.formatNumberToLocalOrE164(peerId);
            }
            recipient = peerId;
        }
        else
        {
            author = messageContact;
        }

        // The failed event holds no content, so the text is taken from the last 10 messages of the
        // thread with the same UID. If none matches, the content is empty.
        ArrayList<MessageEvent> messagesWithContact =
                new ArrayList<>(mMessageHistoryService
                        .findLastForThread(recipient, 10));

        MessageEvent messageToDisplay = messagesWithContact.stream()
                .filter(messageDisplay -> message.getUID().equals(messageDisplay.getUID()))
                .findAny()
                .orElse(null);

        String content = messageToDisplay != null
                ? messageToDisplay.getContent()
                : "";

        return createWISPAChatMessage(
                message.getUID(),
                content,
                message.getTimestamp(),
                author,
                recipient,
                message.isMessageRead(),
                type,
                null,
                null,
                true,
                false);
    }

    /**
     * Generates a ChatMessage object from the provided data.
     *
     * @param uid  a unique identifier for the message
     * @param content  the content of the message
     * @param timestamp  the timestamp for the message
     * @param author  the author of the message
     * @param recipient the recipient of the message
     * @param isRead  whether the message had been read
     */
    private static Messaging.ChatMessage
    createWISPAChatMessage(String uid,
                           String content,
                           Date timestamp,
                           String author,
                           String recipient,
                           Boolean isRead,
                           Messaging.MessageType type,
                           Messaging.StatusInfo statusInfo,
                           Messaging.FileTransferInfo transferInfo,
                           Boolean isFailed,
                           Boolean isEdited)
    {
        sLog.entry();
        Messaging.ChatMessage.Builder chatMessage = Messaging.ChatMessage.newBuilder();

        Messaging.ChatAddress.Builder authorAddress =
                Messaging.ChatAddress.newBuilder().setValue(author);
        Messaging.ChatAddress.Builder recipientAddress =
                Messaging.ChatAddress.newBuilder().setValue(recipient);

        chatMessage.setUid(uid)
                .setContent(content)
                .setTimestamp(DateConverter.convertToISO(timestamp))
                .setAuthor(authorAddress.build())
                .setRecipient(recipientAddress.build())
                .setRead(isRead)
                .setType(type)
                .setEdited(isEdited);

        if (statusInfo != null)
        {
            chatMessage.setStatusInfo(statusInfo);
        }
        if (transferInfo != null)
        {
            chatMessage.setFileTransferInfo(transferInfo);
        }
        if (isFailed)
        {
            chatMessage.setDeliveryStatus(Messaging.DeliveryStatus.FAILED);
        }
        else
        {
            chatMessage.setDeliveryStatus(Messaging.DeliveryStatus.SUCCESS);
        }

        sLog.exit(new Object[]{"build message ", uid, " ", DateConverter.convertToISO(timestamp), " ", isRead});
        return chatMessage.build();
    }

    /**
     * Logs the provided Messaging data for the defined logging level.
     *
     * @param event The event type that took place with the messsage.
     * @param data The data to be printed for the given log level.
     */
    @Override
    public void logMessage(WISPAAction event, MessageLite data)
    {
        switch(event)
        {
            case DATA:
            case DELETED:
                Messaging.Chat chat = (Messaging.Chat) data;
                sLog.wispa("Sending Messaging DATA message with chat info: " + sanitiseChatForLogging(chat));
                break;
            case DATA_LIST:
                Messaging.ChatList chatList = (Messaging.ChatList) data;
                sLog.wispa("Sending Messaging DATA_LIST message with chat info: "
                        + sanitiseChatListForLogging(chatList));
                break;
            case MOTION:
                Messaging.MessagingMotion messagingMotion = (Messaging.MessagingMotion) data;
                StringBuilder logMessage = new StringBuilder("Send a messaging motion: ");
                if (messagingMotion.hasDisplayUnableToOpenFile())
                {
                    logMessage.append("display the unable to send file popup");
                }
                else
                {
                    logMessage.append("display the group chat with UID ")
                            .append(PrivacyUtils
                                    .sanitiseChatRoom(
                                            messagingMotion.getDisplayGroupChat()
                                                    .getUid()));
                }
                sLog.wispa(logMessage.toString());
                break;
            default:
                sLog.error("Unknown Messaging wispa action: " + event);
                break;
        }
    }

    /**
     * Processes chat updates that were previously added to a queue during the database query
     * for the recent chat history list.
     */
    private void processQueuedChatUpdates()
    {
        // Only called while holding chatHistoryRetrievalLock. The updates are replayed in arrival
        // order, first in first out.
        while (!queuedUpdatesWhileRetrievingChatHistory.isEmpty())
        {
            Object data = queuedUpdatesWhileRetrievingChatHistory.remove();
            notifyUpdateChatProcessing(data);
        }
    }

    private static String sanitiseChatForLogging(
            Messaging.Chat chat)
    {
        StringBuilder description = new StringBuilder();
        description.append("UID:").append(Hasher.logHasher(chat.getUid()));

        if (chat.hasGroupChatInfo())
        {
            description.append(", is group chat");
        }

        description.append(", chat addresses:")
                .append(sanitiseChatAddressesForLogging(
                        chat.getOtherParticipants()
                            .getParticipantList()));

        description.append(", is new:")
                .append(chat.getIsDelta());

        description.append(", messages:")
                .append(sanitiseChatMessagesForLogging(
                        chat.getMessageList()));

        return description.toString();
    }

    private static String sanitiseChatMessageForLogging(
            Messaging.ChatMessage chatMessage)
    {
        return "UID:" + chatMessage.getUid()
               + ",timestamp:" + chatMessage.getTimestamp()
               + ",message type:" + chatMessage.getType()
               + ",author:" + PrivacyUtils.sanitisePeerId(chatMessage.getAuthor().toString())
               + ",recipient:" + PrivacyUtils.sanitisePeerId(chatMessage.getRecipient().toString())
               + ",edited:" + chatMessage.getEdited()
               + ",read:" + chatMessage.getRead()
               + ", file transfer status:"
               + chatMessage.getFileTransferInfo()
                            .getTransferStatus().name();
    }

    private static String sanitiseMessagingActionForLogging(
            Messaging.MessagingAction messagingAction)
    {
        String sanitisedChatAddress =
                PrivacyUtils.sanitiseChatAddress(messagingAction.toString());
        // After chat addresses are masked, digits that follow "sms-" are masked as well, so SMS
        // chat uids do not leak numbers into logs.
        return SanitiseUtils.sanitise(sanitisedChatAddress, LOG_MARK_READ_CHAT_PATTERN);
    }

    private static String sanitiseChatAddressesForLogging(
            List<Messaging.ChatAddress> chatAddresses)
    {
        return SanitiseUtils.sanitiseValuesInList(
                chatAddresses, chatAddress ->
                        PrivacyUtils.sanitisePeerId(chatAddress.getValue()));
    }

    private static String sanitiseChatMessagesForLogging(
            List<Messaging.ChatMessage> messageList)
    {
        return SanitiseUtils.sanitiseValuesInList(messageList,
                MessagingNamespaceHandler::sanitiseChatMessageForLogging);
    }

    private static String sanitiseChatListForLogging(
            Messaging.ChatList chatList)
    {
        return SanitiseUtils.sanitiseValuesInList(chatList.getChatList(),
                MessagingNamespaceHandler::sanitiseChatForLogging);
    }
}
