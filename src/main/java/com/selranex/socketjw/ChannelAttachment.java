package com.selranex.socketjw;

/**
 * Marks a handler context whose handler was taken out of the pipeline or whose request was
 * handed over from another handler, so the handler treats its next events accordingly.
 */
public final class ChannelAttachment {
}
