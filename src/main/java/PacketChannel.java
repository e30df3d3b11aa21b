/*
 * Carries length-prefixed packets over a PeerConnection, each one an unsigned length byte followed
 * by that many payload bytes. A background thread reads one packet into receiveBuffer, publishes
 * its length and waits. The consumer polls getPendingLength, decodes the bytes through reader,
 * then calls acknowledge so the thread can read the next packet. Sending runs on the caller's
 * thread: beginPacket, writes through writer, then sendPacket. failed is set by read or write
 * errors, by a lost connection and by shutdown.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketChannel implements Runnable, ConnectionListener
{
    /** Set once reading or writing has failed. */
	public boolean failed;
	
    /** The current connection. */
    public PeerConnection connection;      
    /** Set to false to terminate the thread as soon as possible. */
    public volatile boolean running;          
    /** Set once the reader thread has exited. */
    public volatile boolean finished;
    
    public Object lock;
    public Thread thread;
    /** The pending packet length. */
    public int pendingLength;             
    
    public DataInputStream reader;             // For decoding packets
    public ByteArrayInputStream inputBuffer;   // Backed by data array
    public byte[] receiveBuffer;               // Receive buffer for packet data

    public int sendLength;                    // Length of packet to send
    public DataOutputStream writer;            // For encoding packets
    public ByteArrayOutputStream outputBuffer; // Used by packet writer
    
    /**
     * Registers as the connection's listener and starts the reader thread before returning;
     * capacity caps incoming payloads, which cannot exceed 255 bytes anyway because the length is
     * one byte.
     */
    public PacketChannel(PeerConnection connection, int capacity)
    {
    	this.connection = null;
        failed = false;
        running = false;
        finished = false;
        lock = new Object();
        thread = null;
        
        pendingLength = 0;
        reader = null;
        inputBuffer  = null;
        receiveBuffer = null;
        sendLength = 0;
        writer = null;
        outputBuffer = null;
        
        
    	this.connection = connection;
        this.connection.listener = this;

        receiveBuffer  = new byte[capacity];
        inputBuffer = new ByteArrayInputStream(receiveBuffer);
        reader = new DataInputStream(inputBuffer);

        outputBuffer = new ByteArrayOutputStream(capacity);
        writer = new DataOutputStream(outputBuffer);

        failed = false;
        running = true;
        finished = false;
        thread = new Thread(this);
        thread.start();
    }
    
    public final void run()
    {
        final PeerConnection connection = this.connection; // shutdown clears the field while this thread may still read
        while (running)
        {
            try
            {
                int len = connection.input.readUnsignedByte();

                // A packet longer than the buffer is handled as a read failure, and its payload is
                // not consumed.
                if (len > receiveBuffer.length)
                {
                    throw new IOException("Packet length " + len + " exceeds buffer");
                }

                connection.input.readFully(receiveBuffer, 0, len);

                synchronized (lock)
                {
                    pendingLength = len;
                    
                    // Rewinds reader to the start of receiveBuffer for the new packet.
                    inputBuffer.reset();

                    if (running) // shutdown's notify may have come already
                    {
                        // Holds this thread, leaving receiveBuffer untouched, until acknowledge or
                        // shutdown notifies.
                        lock.wait();
                    }
                }
            }
            catch (InterruptedException ex)
            {
            }
            catch (IOException ex)
            {
                // The loop continues while running is true; the error shows only through failed.
                failed = true;
            }
        }

        finished = true;
    }

    public final int getPendingLength()
    {
        synchronized (lock)
        {
            return pendingLength;
        }
    }

    /**
     * Clears the pending length and releases the reader thread so it can read the next packet into
     * the same buffer.
     */
    public final void acknowledge()
    {
        synchronized (lock)
        {
            pendingLength = 0;

            lock.notify();
        }
    }
    
    public final void beginPacket(int length)
    {
        sendLength = length;
        outputBuffer.reset();
    }

    /**
     * sendLength must not exceed the number of bytes written since beginPacket; only its low 8
     * bits go into the length byte.
     */
    public final void sendPacket()
    {
        try
        {
            connection.output.writeByte(sendLength);

            byte[] data = outputBuffer.toByteArray();

            connection.output.write(data, 0, sendLength);
            connection.output.flush();
        }
        catch (IOException ex)
        {
            failed = true;
        }
    }

    public final void shutdown()
    {
        failed = true;
        running = false;

        if (connection != null)
        {
            try
            {
                connection.disconnect();
            }
            catch (IOException ex)
            {
            }
        }

        // Wake the reader thread if it is waiting.
        synchronized (lock)
        {
            lock.notify();
        }
        // Finally release the connection, too.
        if (connection != null)
        {
            connection.close();
            connection = null;
        }

        // Join the thread
        if (thread != null)
        {
            // Polls every 10 ms until run has set finished, then forgets the thread.
            while (!finished)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException ex)
                {
                }
            }

            thread = null;
        }
    }

	public final void onConnectionLost(PeerConnection connection) {
		failed = true;
	}
}
