package imaging.codec;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes a cursor image, alpha included, as a PNG stream that the browser fetches by reference.
 */
public final class ImageStreamEncoder
{
    private ImageStreamEncoder()
    {
    }

    public static void encode(BufferedImage image, ByteArrayOutputStream out) throws IOException
    {
        if (!ImageIO.write(image, "png", out))
        {
            throw new IOException("No PNG writer");
        }
        out.flush();
    }
}
