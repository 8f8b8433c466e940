package com.garsadex.pocket.bitmapfun;

/**
 * What to show in an image view: a contact's or a group's avatar (key = its thumb label) or an
 * image (key = a URL, a local path or the JSON of a stored file with its fileKey).
 */
public class PictureInfo {

	public enum Type {
		CONTACT, GROUP, IMAGE
	}

	public Type type;
	public String key;
	/** A large picture is decoded at screen size, a small one at thumbnail size. */
	public boolean large;
	/** Cut to the centre square before it is shown. */
	public boolean square;
	/** Shown in a circle. */
	public boolean circle;
	/** Decoded as ARGB_8888 instead of RGB_565 (keeps transparency). */
	public boolean isARGB8888;
	/** The text an item shows when it has no picture. */
	public String label;

	public PictureInfo(Type type, String key) {
		this.type = type;
		this.key = key;
	}

	public static PictureInfo newContactSmall(String thumbLabel) {
		PictureInfo info = new PictureInfo(Type.CONTACT, thumbLabel);
		info.circle = true;
		return info;
	}

	public static PictureInfo newGroupSmall(String thumbLabel) {
		PictureInfo info = new PictureInfo(Type.GROUP, thumbLabel);
		info.circle = true;
		return info;
	}

	public static PictureInfo newImageSmall(String key, boolean square) {
		PictureInfo info = new PictureInfo(Type.IMAGE, key);
		info.square = square;
		return info;
	}

	public static PictureInfo newImageLarge(String key) {
		return newImageLarge(key, false);
	}

	/**
	 * original: the whole picture in its own proportions (a banner, an announcement's picture),
	 * never cut square.
	 */
	public static PictureInfo newImageLarge(String key, boolean original) {
		PictureInfo info = new PictureInfo(Type.IMAGE, key);
		info.large = true;
		return info;
	}
}
