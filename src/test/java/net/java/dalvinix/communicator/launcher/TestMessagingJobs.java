/*
 * Drives the messaging namespace in one long test: it starts the program, adds a contact straight
 * into the contact list, then sends CREATE, LIST, DELETE, UPDATE and ACTION requests and raises
 * host events (a received message, an incoming file offer, a joined room) through implementation
 * classes. Results are read from pushes, and nextChat skips pushes of an action until one holds a
 * matching chat, because other chats may be pushed in between. One-to-one chat uids join a type
 * prefix to the address, while a room's uid is its own address. Steps rely on the ones before
 * them: the LIST counts include the messages sent and received earlier, and the file chat's
 * markChatRead covers both transfers.
 */
package net.java.dalvinix.communicator.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.metaswitch.max.wispa.Messaging;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.imageio.ImageIO;

import net.java.dalvinix.communicator.impl.contactlist.ContactImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactImpl;
import net.java.dalvinix.communicator.impl.contactlist.MetaContactListServiceImpl;
import net.java.dalvinix.communicator.impl.filehistory.FileHistoryServiceImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.ActiveFileTransferStore;
import net.java.dalvinix.communicator.impl.protocol.jabber.ImMessageJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.IncomingFileTransferRequestJabberImpl;
import net.java.dalvinix.communicator.impl.protocol.jabber.OperationSetBasicInstantMessagingJabberImpl;
import net.java.dalvinix.communicator.plugin.wispa.WISPAActivator;
import net.java.dalvinix.communicator.service.contactlist.MetaContactListService;
import net.java.dalvinix.communicator.service.protocol.ChatRoom;
import net.java.dalvinix.communicator.service.protocol.Contact;
import net.java.dalvinix.communicator.service.protocol.IncomingFileTransferRequest;
import net.java.dalvinix.communicator.service.protocol.OperationSetBasicInstantMessaging;
import net.java.dalvinix.communicator.service.protocol.OperationSetMultiUserChat;
import net.java.dalvinix.communicator.service.protocol.ProtocolProviderService;
import net.java.dalvinix.communicator.service.protocol.event.FileTransferRequestEvent;
import net.java.dalvinix.communicator.service.protocol.event.MessageReceivedEvent;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;
import net.java.dalvinix.communicator.util.account.AccountUtils;

import org.junit.jupiter.api.Test;

/**
 * The messaging jobs, through the program as main starts it, with a socket.io client as the
 * front end.
 */
public class TestMessagingJobs
{
    // "im-" in the middle of the address: only the uid's leading prefix is taken off.
    private static final String ALICE = "kim-lee@localhost";
    /**
     * Recipient of the SMS; its chat uid is "sms-" followed by this number.
     */
    private static final String NUMBER = "01234567890";
    /**
     * Room address, used unchanged as the room chat's uid.
     */
    private static final String ROOM = "team@conference.localhost";

    /**
     * INFO and worse records from the program, as "logger: message".
     */
    private final List<String> mLogged = new CopyOnWriteArrayList<>();

    // Held here, so that the logger and its handler are not collected while the test runs.
    private final Logger mProgramLog = Logger.getLogger("net.java.dalvinix.communicator");

    /**
     * Created only after startProgram, since it connects to the running program.
     */
    private WISPATestClient mClient;

    @Test
    public void testMessagingJobs() throws Exception
    {
        // Attached before the program starts, so records from startup are kept too. Only INFO and
        // worse are kept, as "logger: message", for waitForLog and the final failure check.
        mProgramLog.addHandler(new Handler()
        {
            @Override
            public void publish(LogRecord record)
            {
                // Levels compare by intValue, so WARNING and SEVERE pass along with INFO.
                if (record.getLevel().intValue() >= Level.INFO.intValue())
                {
                    mLogged.add(record.getLoggerName() + ": " + record.getMessage());
                }
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        });
        // The handler is in place at this point, so startup failures are logged into mLogged.
        WISPATestClient.startProgram();
        // A saved contact with an IM address.
        MetaContactListServiceImpl contactList = (MetaContactListServiceImpl)
            WISPAActivator.getMetaContactListService();
        // The contact is built and added through the implementation classes, so later chats with
        // ALICE can resolve to a saved contact.
        MetaContactImpl alice = new MetaContactImpl(contactList);
        Contact aliceIM = new ContactImpl(ALICE);
        alice.setIMContact(aliceIM);
        contactList.addMetaContact(alice);

        mClient = new WISPATestClient(WISPANamespace.MESSAGING);
        // The REGISTER reply is not checked here.
        mClient.request(WISPAAction.REGISTER, new byte[0]);

        // CREATE of an IM and of an SMS: each pushes its chat holding the sent message.
        create(Messaging.MessageType.IM, ALICE, "Hello Alice");
        // Expects the uid "im-kim-lee@localhost", with the prefix added once to an address that
        // already holds "im-".
        Messaging.Chat im = nextChat(WISPAAction.DATA, c -> c.getUid().equals("im-" + ALICE));
        assertEquals("Hello Alice", im.getMessage(0).getContent());
        assertEquals(ALICE, im.getMessage(0).getRecipient().getValue());
        create(Messaging.MessageType.SMS, NUMBER, "Hello number");
        Messaging.ChatMessage sms = nextChat(WISPAAction.DATA,
            c -> c.getUid().equals("sms-" + NUMBER)).getMessage(0);
        // The type must survive the round trip, not just the uid prefix.
        assertEquals(Messaging.MessageType.SMS, sms.getType());
        assertEquals("Hello number", sms.getContent());

        // A message the host reports received is pushed, unread.
        ProtocolProviderService jabber = AccountUtils.getImProvider();
        ((OperationSetBasicInstantMessagingJabberImpl) jabber.getOperationSet(
            OperationSetBasicInstantMessaging.class)).fireMessageReceived(
            new MessageReceivedEvent(new ImMessageJabberImpl("Hi back"), aliceIM, new Date()));
        // The event is fired straight on the operation set as if from the server. The predicate
        // looks at content because the same chat was pushed before for the sent message.
        Messaging.ChatMessage received = nextChat(WISPAAction.DATA,
            c -> c.getMessage(0).getContent().equals("Hi back")).getMessage(0);
        assertEquals(ALICE, received.getAuthor().getValue());
        assertFalse(received.getRead());

        // LIST: both chats, from the history.
        mClient.request(WISPAAction.LIST, new byte[0]);
        // The LIST reply is unchecked; the chats come in the DATA_LIST push read here.
        List<Messaging.Chat> chats = list();
        // Expects exactly these two chats, the IM chat first.
        assertEquals(List.of("im-" + ALICE, "sms-" + NUMBER),
                     chats.stream().map(Messaging.Chat::getUid).toList());
        // Two messages: the sent "Hello Alice" and the received "Hi back".
        assertEquals(2, chats.get(0).getMessageCount());

        // markChatRead pushes the chat with its messages read.
        action(Messaging.MessagingAction.newBuilder().setMarkChatRead("im-" + ALICE));
        Messaging.Chat read = nextChat(WISPAAction.DATA, c -> c.getUid().equals("im-" + ALICE));
        // Every message in the pushed chat, including the received one that was unread, must now
        // be read.
        assertTrue(read.getMessageList().stream().allMatch(Messaging.ChatMessage::getRead));

        // DELETE of the SMS gives DELETED, and the next LIST lacks it.
        mClient.request(WISPAAction.DELETE, Messaging.ChatMessage.newBuilder()
            .setUid(sms.getUid()).build().toByteArray());
        // The DELETED push carries a chat whose first message has the deleted uid.
        nextChat(WISPAAction.DELETED, c -> c.getMessage(0).getUid().equals(sms.getUid()));
        mClient.request(WISPAAction.LIST, new byte[0]);
        assertEquals(List.of("im-" + ALICE), list().stream().map(Messaging.Chat::getUid).toList());

        // A file transfer of an image pushes a file chat with a small thumbnail; cancelling it
        // pushes it cancelled.
        File file = Files.createTempFile("wispa", ".png").toFile();
        file.deleteOnExit();
        // A blank 400×200 PNG gives the thumbnail a known source width.
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", file);
        // For a file transfer the content is the file's path.
        create(Messaging.MessageType.FILE_TRANSFER, ALICE, file.getAbsolutePath());
        Messaging.ChatMessage transfer = nextChat(WISPAAction.DATA,
            c -> c.getUid().equals("file-" + ALICE)).getMessage(0);
        assertEquals(file.getAbsolutePath(), transfer.getFileTransferInfo().getFilePath());
        assertEquals(Messaging.TransferStatus.TRANSFER_WAITING,
                     transfer.getFileTransferInfo().getTransferStatus());
        // The thumbnail bytes are Base64 text, so they are decoded before ImageIO reads them; the
        // 400-pixel-wide source must come back 100 pixels wide.
        assertEquals(100, ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(
            transfer.getFileTransferInfo().getThumbnail().toByteArray()))).getWidth());
        // Keeps the transfer's uid and other fields but replaces its file info with only a
        // CANCELLED status, so UPDATE targets this transfer.
        Messaging.ChatMessage cancel = transfer.toBuilder().setFileTransferInfo(
            Messaging.FileTransferInfo.newBuilder()
                .setTransferStatus(Messaging.TransferStatus.TRANSFER_CANCELLED)).build();
        mClient.request(WISPAAction.UPDATE,
                        Messaging.Chat.newBuilder().addMessage(cancel).build().toByteArray());
        nextChat(WISPAAction.DATA, c -> c.getUid().equals("file-" + ALICE) &&
            c.getMessage(0).getFileTransferInfo().getTransferStatus() ==
                Messaging.TransferStatus.TRANSFER_CANCELLED);

        // Declining a file offered by Alice pushes it cancelled, still unread; markChatRead then
        // pushes both transfers read.
        IncomingFileTransferRequest offer =
            new IncomingFileTransferRequestJabberImpl("offer-1", aliceIM, "notes.txt", 10);
        // Stored under its id before the event fires, so the program can find the offer by the uid
        // sent in the UPDATE below.
        ActiveFileTransferStore.put(offer.getID(), offer);
        ((FileHistoryServiceImpl) WISPAActivator.getFileHistoryService())
            .fileTransferRequestReceived(new FileTransferRequestEvent(offer, new Date()));
        // Reuses the cancelled message with the offer's id as uid, which declines the incoming
        // offer.
        mClient.request(WISPAAction.UPDATE, Messaging.Chat.newBuilder().addMessage(
            cancel.toBuilder().setUid(offer.getID())).build().toByteArray());
        // Declining must not mark the offer read, which the next markChatRead then does.
        nextChat(WISPAAction.DATA, c -> c.getMessage(0).getUid().equals(offer.getID()) &&
            c.getMessage(0).getFileTransferInfo().getTransferStatus() ==
                Messaging.TransferStatus.TRANSFER_CANCELLED && !c.getMessage(0).getRead());
        action(Messaging.MessagingAction.newBuilder().setMarkChatRead("file-" + ALICE));
        // Two messages: the outgoing transfer and the declined offer, both now read.
        nextChat(WISPAAction.DATA, c -> c.getMessageCount() == 2 &&
            c.getMessageList().stream().allMatch(Messaging.ChatMessage::getRead));

        // A room the host creates and joins is pushed with the join; the host's notifies show
        // it and push the chat list. In it, a group message is pushed, and muting pushes the
        // room muted.
        ChatRoom room = jabber.getOperationSet(OperationSetMultiUserChat.class)
            .createChatRoom(ROOM, List.of("bob@localhost"));
        // Joining is expected to push the room chat with a STATUS message first.
        room.join();
        assertEquals(Messaging.MessageType.STATUS,
                     nextChat(WISPAAction.DATA, c -> c.getUid().equals(ROOM)).getMessage(0).getType());
        // Notified with the room itself, a MOTION must arrive asking to display that group chat.
        WISPAActivator.getWISPAService().notify(WISPANamespace.MESSAGING, WISPAAction.MOTION, room);
        assertEquals(ROOM, Messaging.MessagingMotion.parseFrom(mClient.next(WISPAAction.MOTION))
            .getDisplayGroupChat().getUid());
        // A DATA notify with no object pushes the whole chat list, which must now include the
        // room.
        WISPAActivator.getWISPAService().notify(WISPANamespace.MESSAGING, WISPAAction.DATA);
        assertTrue(list().stream().anyMatch(c -> c.getUid().equals(ROOM)));
        create(Messaging.MessageType.GROUP, ROOM, "Hello team");
        Messaging.Chat group = nextChat(WISPAAction.DATA, c -> c.getUid().equals(ROOM)
            && c.getMessage(0).getContent().equals("Hello team"));
        // The other participant is the one named when the room was created.
        assertEquals("bob@localhost", group.getOtherParticipants().getParticipant(0).getValue());
        // The update carries only the uid and the muted flag.
        mClient.request(WISPAAction.UPDATE, Messaging.Chat.newBuilder().setUid(ROOM)
            .setGroupChatInfo(Messaging.GroupChatInfo.newBuilder().setIsMuted(true))
            .build().toByteArray());
        nextChat(WISPAAction.DATA,
                 c -> c.getUid().equals(ROOM) && c.getGroupChatInfo().getIsMuted());

        // The windows reach the UI stand-in, and nothing in messaging fails.
        action(Messaging.MessagingAction.newBuilder().setShowChatHistory(ALICE));
        action(Messaging.MessagingAction.newBuilder().setShowCreateGroupChat(true));
        action(Messaging.MessagingAction.newBuilder().setShowUpdateSubject(ROOM));
        action(Messaging.MessagingAction.newBuilder().setShowAddParticipants(ROOM));
        // Waits for each window's log line, in no required order, since all four actions were
        // already sent.
        for (String window : List.of("Chat history window", "New group chat window",
                                     "Group chat subject window", "Add chat participants dialog"))
        {
            waitForLog(window);
        }
        // The pattern must match a whole record, hence ".*" at both ends. It flags an
        // empty-messages report, or "Task failed: " followed by one of the listed task names, any
        // notifyUpdate task, or the namespace followed by " - ".
        assertFalse(mLogged.stream().anyMatch(l -> l.matches(
            ".*(messages list is empty|Task failed: (processMessagingAction|processListMessageHistory|"
            + "processCreateMessage|processUpdateChat|notifyUpdate.*|" + WISPANamespace.MESSAGING
            + " - )).*")),
                    mLogged.toString());
        // Closed only when every check has passed.
        mClient.close();
    }

    private void create(Messaging.MessageType type, String recipient, String content)
        throws Exception
    {
        // Type, recipient address and content are all a CREATE needs; the reply is unchecked and
        // the result is read from pushes.
        mClient.request(WISPAAction.CREATE, Messaging.ChatMessage.newBuilder().setType(type)
            .setRecipient(Messaging.ChatAddress.newBuilder().setValue(recipient))
            .setContent(content).build().toByteArray());
    }

    private void action(Messaging.MessagingAction.Builder action) throws Exception
    {
        // The reply is unchecked; callers await a push or a log line instead.
        mClient.request(WISPAAction.ACTION, action.build().toByteArray());
    }

    private List<Messaging.Chat> list() throws Exception
    {
        // Reads the next DATA_LIST push, so a LIST request or a DATA notify must come first.
        return Messaging.ChatList.parseFrom(mClient.next(WISPAAction.DATA_LIST))
            .getChatList();
    }

    /**
     * @return the next push of the action whose chat matches, passing over earlier pushes
     */
    private Messaging.Chat nextChat(WISPAAction action, Predicate<Messaging.Chat> matches)
        throws Exception
    {
        // No bound on tries: the loop ends only when a chat matches or next throws.
        while (true)
        {
            Messaging.Chat chat = Messaging.Chat.parseFrom(mClient.next(action));
            if (matches.test(chat))
            {
                return chat;
            }
        }
    }

    private void waitForLog(String text) throws InterruptedException
    {
        // Up to 100 × 50 ms, about 5 seconds, matching the text anywhere in a "logger: message"
        // line.
        for (int i = 0; i < 100 && mLogged.stream().noneMatch(l -> l.contains(text)); i++)
        {
            Thread.sleep(50);
        }
        assertTrue(mLogged.stream().anyMatch(l -> l.contains(text)), text + " in " + mLogged);
    }
}
