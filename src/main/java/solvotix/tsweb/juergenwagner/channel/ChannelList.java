package solvotix.tsweb.juergenwagner.channel;

import java.util.ArrayList;

/**
 * The static virtual channels announced to the server, in the order of the client network data.
 */
public final class ChannelList
{
    private final ArrayList<ChannelBase> channels = new ArrayList<ChannelBase>();

    public void add(ChannelBase channel)
    {
        channels.add(channel);
    }

    public int getCount()
    {
        return channels.size();
    }

    public ChannelBase getChannel(int index)
    {
        return channels.get(index);
    }
}
