/*
 * Part of the conference server stand-in (see ConferenceServer): the images behind
 * Customization.STATIC_USER / STATIC_SPONSOR / STATIC_PLACE / STATIC_CONTACT
 * (/static/<kind>/<id>/<w>x<h>.jpg, or /<size>.jpg for a square): a plain solid-colour JPEG of the
 * asked size, its colour computed from the kind and id so that different pictures tell apart.
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class ImageApi implements ConferenceServer.Api {

	private static final int MAX_SIDE = 2048;

	@Override
	public ConferenceServer.Reply handle(ConferenceServer.Request req) throws IOException {
		if (!req.at("/static")) {
			return null;
		}
		String[] parts = req.rest("/static");
		if (parts.length != 3 || !parts[2].endsWith(".jpg")) {
			return null;
		}
		String[] size = parts[2].substring(0, parts[2].length() - 4).split("x");
		try {
			int w = Integer.parseInt(size[0]);
			int h = size.length > 1 ? Integer.parseInt(size[1]) : w;
			return ConferenceServer.Reply.image(jpeg(w, h, colour(parts[0] + parts[1])));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A mid-tone colour picked from the text's hash, so light and dark text both read on it. */
	public static int colour(String key) {
		float hue = (key.hashCode() & 0xffff) / 65536f;
		return java.awt.Color.HSBtoRGB(hue, 0.45f, 0.75f);
	}

	public static byte[] jpeg(int w, int h, int rgb) throws IOException {
		w = Math.max(1, Math.min(w, MAX_SIDE));
		h = Math.max(1, Math.min(h, MAX_SIDE));
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int[] row = new int[w];
		Arrays.fill(row, rgb);
		for (int y = 0; y < h; y++) {
			img.setRGB(0, y, w, 1, row, 0, w);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}
}
