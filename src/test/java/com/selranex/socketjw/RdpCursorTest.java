package com.selranex.socketjw;

import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * A cursor shape of the RDP server reaches the browser as a W.Kset script with the PNG of the
 * shape and its hot spot. xrdp's login screen sends its pointer (freerdp-shadow-cli sends none).
 */
public class RdpCursorTest {
	@Test
	public void cursorShapeArrives() throws Exception {
		final RdpDesktop d = new RdpDesktop(null);
		try {
			d.logon(false);
			final Pattern kset = Pattern.compile("W\\.Kset\\((\\d+),'([^']*)', '(\\d+)', '(\\d+)'\\)");
			final Matcher[] found = new Matcher[1];
			assertTrue(d.await(() -> {
				for (String s : d.scripts) {
					Matcher m = kset.matcher(s);
					if (m.find()) {
						found[0] = m;
						return true;
					}
				}
				return false;
			}, 20000));
			BufferedImage cursor = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(found[0].group(2))));
			assertTrue(cursor.getWidth() >= 16 && cursor.getWidth() <= 96);
			assertTrue(Integer.parseInt(found[0].group(3)) < cursor.getWidth() && Integer.parseInt(found[0].group(4)) < cursor.getHeight());
		} finally {
			d.close();
		}
	}
}
