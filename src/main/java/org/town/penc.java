package org.town;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * PNG encoder for screen tiles; WebSocketServerHandler keeps one per core (workers). encode writes
 * the image as PNG and returns the tile's key "&lt;width&gt;x&lt;height&gt;:&lt;bytes&gt;", which
 * the caller combines with sampled bytes into the tile's fingerprint.
 */
public final class penc {
	private final ImageWriter writer;
	private final ImageWriteParam param;

	/** level: deflate effort 0 (fastest) to 9 (smallest). */
	public penc(int level) {
		writer = ImageIO.getImageWritersByFormatName("png").next();
		param = writer.getDefaultWriteParam();
		if (param.canWriteCompressed()) {
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			float quality = 1.0f - Math.max(0, Math.min(9, level)) / 9.0f;
			param.setCompressionQuality(quality);
		}
	}

	public synchronized String encode(BufferedImage image, ByteArrayOutputStream out) throws IOException {
		int before = out.size();
		ImageOutputStream ios = ImageIO.createImageOutputStream(out);
		try {
			writer.setOutput(ios);
			writer.write(null, new IIOImage(image, null, null), param);
			ios.flush();
		} finally {
			writer.setOutput(null);
			ios.close();
		}
		return image.getWidth() + "x" + image.getHeight() + ":" + (out.size() - before);
	}
}
