package net.java.dalvinix.communicator.launcher;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.java.dalvinix.communicator.plugin.wispa.connection.ElectronAPIConnector;
import net.java.dalvinix.communicator.plugin.wispa.util.MessageHelper;
import net.java.dalvinix.communicator.service.wispaservice.WISPAAction;
import net.java.dalvinix.communicator.service.wispaservice.WISPANamespace;

/**
 * A socket.io client standing in for the Electron front end, against the program started as
 * ElectronUILauncher.main starts it.
 */
public class WISPATestClient
{
    /**
     * This is read and written only under the class lock in startProgram. It makes every client in
     * the run share one program.
     */
    private static boolean sStarted;

    private final Socket mSocket;

    /**
     * What the server pushed, each as the action and its data, with the marker byte that the
     * server's binary framing puts in front of it taken off.
     */
    public final BlockingQueue<Object[]> mPushed = new LinkedBlockingQueue<>();

    /**
     * Starts the program once for the test run, on a free port.
     */
    public static synchronized void startProgram() throws Exception
    {
        if (!sStarted)
        {
            // Port 0 makes the system pick a free port. The socket is closed when the try block
            // ends, so the program can bind that port.
            try (ServerSocket socket = new ServerSocket(0))
            {
                System.setProperty(ElectronAPIConnector.HOSTPORT_PROPERTY,
                                   String.valueOf(socket.getLocalPort()));
            }
            ElectronUILauncher.main(new String[0]);
            // This is set only after main returns. If main throws, the flag stays false and the
            // next client tries again.
            sStarted = true;
        }
    }

    public WISPATestClient(WISPANamespace namespace) throws Exception
    {
        startProgram();
        String port = System.getProperty(ElectronAPIConnector.HOSTPORT_PROPERTY);
        // forceNew gives each client its own connection. The websocket-only transport skips the
        // polling transport.
        IO.Options options = IO.Options.builder().setForceNew(true)
            .setTransports(new String[]{"websocket"}).build();
        mSocket = IO.socket(URI.create("http://127.0.0.1:" + port + namespace), options);
        // Listeners are registered before connect, so a push that comes right after connecting is
        // still queued.
        for (WISPAAction action : WISPAAction.values())
        {
            mSocket.on(action.toString(), args -> mPushed.add(
                new Object[]{action, MessageHelper.unwrapData((byte[]) args[0])}));
        }
        CompletableFuture<Void> connected = new CompletableFuture<>();
        mSocket.once(Socket.EVENT_CONNECT, args -> connected.complete(null));
        mSocket.connect();
        connected.get(10, TimeUnit.SECONDS);
    }

    /**
     * Emits the action with its data, wrapped behind the marker byte as the front end sends it,
     * and a correlator, and waits for the ack.
     *
     * @return the ack's arguments
     */
    public Object[] request(WISPAAction action, byte[] data) throws Exception
    {
        CompletableFuture<Object[]> ack = new CompletableFuture<>();
        // For example, 3 data bytes give a 4-byte array: the marker at index 0 and the data at
        // indexes 1 to 3.
        byte[] wrapped = new byte[data.length + 1];
        wrapped[0] = 4;
        System.arraycopy(data, 0, wrapped, 1, data.length);
        mSocket.emit(action.toString(), new Object[]{wrapped, 1}, ack::complete);
        // This throws TimeoutException if the server does not ack within ten seconds.
        return ack.get(10, TimeUnit.SECONDS);
    }

    /**
     * @return the next push of the action, as its data
     */
    public byte[] next(WISPAAction action) throws InterruptedException, IOException
    {
        while (true)
        {
            // Pushes of other actions are taken off the queue and lost. Each one that arrives
            // restarts the ten-second wait.
            Object[] pushed = mPushed.poll(10, TimeUnit.SECONDS);
            if (pushed == null)
            {
                throw new IOException("No " + action + " pushed");
            }
            if (pushed[0] == action)
            {
                return (byte[]) pushed[1];
            }
        }
    }

    public void close()
    {
        mSocket.close();
    }
}
