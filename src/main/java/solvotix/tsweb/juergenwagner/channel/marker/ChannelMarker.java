package solvotix.tsweb.juergenwagner.channel.marker;

/**
 * Marks entries of a channel list that are placeholders rather than real channels.
 */
public interface ChannelMarker
{
}
