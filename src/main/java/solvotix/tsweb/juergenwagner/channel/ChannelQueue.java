package solvotix.tsweb.juergenwagner.channel;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import solvotix.tsweb.juergenwagner.PacketReader;

/**
 * The virtual channel PDUs of one session waiting to be parsed. The channels' handle() puts each
 * PDU here; one thread parses them in the order they arrived, so the receive loop never waits for
 * a channel. The thread ends when the queue stays empty and starts again with the next PDU.
 */
public final class ChannelQueue implements Runnable
{
    private final LinkedBlockingQueue<Object[]> items = new LinkedBlockingQueue<Object[]>();
    private Thread thread = null;
    private volatile boolean closed = false;

    /**
     * parse the PDU with the processor, after the PDUs queued before it
     */
    public void enqueue(Processor processor, PacketReader packet)
    {
        if (closed || processor == null || packet == null)
        {
            return;
        }
        items.add(new Object[] { processor, packet });
        synchronized (this)
        {
            if (thread == null)
            {
                thread = new Thread(this, "RDP channel queue");
                thread.setDaemon(true);
                thread.start();
            }
        }
    }

    /**
     * drop the PDUs not parsed yet
     */
    public void clear()
    {
        items.clear();
    }

    /**
     * drop the PDUs not parsed yet and take no more
     */
    public void close()
    {
        closed = true;
        items.clear();
    }

    public void run()
    {
        while (true)
        {
            Object[] item;
            try
            {
                item = items.poll(10, TimeUnit.SECONDS);
            }
            catch (InterruptedException ex)
            {
                item = null;
            }
            if (item == null)
            {
                synchronized (this)
                {
                    if (items.isEmpty() || closed)
                    {
                        thread = null;
                        return;
                    }
                }
                continue;
            }
            try
            {
                ((Processor) item[0]).parse((PacketReader) item[1]);
            }
            catch (Throwable ex)
            {
                ex.printStackTrace(System.out);
            }
        }
    }
}
