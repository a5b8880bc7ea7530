/*
 * Releases a FileRegion's external resources when the write future it listens to completes, and
 * ignores progress events. releaseRegion takes and clears the field under the object's lock, so of
 * repeated or concurrent calls only the first one releases the region, and the release itself runs
 * outside the lock.
 */
package org.jboss.netty.example.http.fileserver;

import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureProgressListener;
import org.jboss.netty.channel.FileRegion;

public final class FileRegionListener implements ChannelFutureProgressListener {
    private FileRegion region = null;
    public FileRegionListener(FileRegion region) {
        this.region = region;
    }

    public final void operationComplete(final ChannelFuture channelFuture) {
        releaseRegion();
    }

    public final void operationProgressed(final ChannelFuture channelFuture, final long amount, final long current, final long total) {
    }

    public final void releaseRegion() {
        FileRegion region = null;
        synchronized(this) {
            region = this.region;
            if(region == null) {
                return;
            }
            this.region = null;
        }

        region.releaseExternalResources();
    }
}
