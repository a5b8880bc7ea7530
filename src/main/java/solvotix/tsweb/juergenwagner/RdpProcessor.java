package solvotix.tsweb.juergenwagner;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.jboss.netty.buffer.ChannelBuffer;

import com.selranex.socketjw.ClientSession;

/**
 * The sending thread of a screen session: it holds the list of dirty tiles (":n," tokens) handed
 * over by the drawing side and the queue of binary frames, and runs the loop of its transport.
 */
public abstract class RdpProcessor implements Runnable
{
    public final ConcurrentLinkedQueue<ChannelBuffer> queue = new ConcurrentLinkedQueue<ChannelBuffer>();
    public ClientSession connection;
    protected final RdpWebSession session;
    protected final RdpWebSession self;
    private String frames;

    protected RdpProcessor(RdpWebSession session, RdpWebSession self, String frames, boolean add)
    {
        this.session = session;
        this.self = self;
        this.connection = session.connection;
        this.frames = frames == null ? "" : frames;
    }

    /**
     * queues a binary frame for the writer loop
     */
    public void submit(ChannelBuffer buffer)
    {
        queue.add(buffer);
    }

    /**
     * With add, the tiles of frames are added to the list (each once) and the list is returned;
     * otherwise the list is taken (returned) and replaced by frames.
     */
    public synchronized String processFrames(String frames, boolean add)
    {
        if (frames == null)
        {
            frames = "";
        }
        if (!add)
        {
            String taken = this.frames;
            this.frames = frames;
            return taken;
        }
        if (this.frames.equals(":0,"))
        {
            return this.frames;
        }
        if (frames.equals(":0,") || this.frames.length() == 0)
        {
            this.frames = frames;
            return this.frames;
        }
        StringBuilder merged = new StringBuilder(this.frames);
        int start = 0;
        while (start < frames.length())
        {
            int end = frames.indexOf(',', start);
            if (end < 0)
            {
                break;
            }
            String token = frames.substring(start, end + 1);
            if (merged.indexOf(token) < 0)
            {
                merged.append(token);
            }
            start = end + 1;
        }
        this.frames = merged.toString();
        return this.frames;
    }

    protected abstract void loop();

    @Override
    public void run()
    {
        try
        {
            loop();
        }
        catch (Throwable ex)
        {
            System.out.println("RDP processor ended: " + ex);
        }
    }
}
