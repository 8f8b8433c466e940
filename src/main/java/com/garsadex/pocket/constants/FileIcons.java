/*
 * Sorts a file name into a ContentKind by its lower-cased extension and maps each kind to a
 * drawable icon. getContentKind checks the extension lists in a fixed order, then tries a few
 * single extensions, and otherwise returns UNKNOWN. getIconRes turns that kind into an icon.
 * isInTypes lets callers test a name against arrays such as MEDIA_EXTS or ONLINE_PLAYABLE_EXTS
 * using the same extension rule. Every list entry is lower case, because matching is exact after
 * lower-casing.
 */
package com.garsadex.pocket.constants;

import com.garsadex.natgas.R;

import java.util.Locale;

/**
 * 文件按扩展名归类，以及每类的图标。
 */
public class FileIcons {

	public enum ContentKind {
		IMG, UNKNOW_IMG, VIDEO, AUDIO, APK, DESIGN, ZIP, PDF, TXT, EXCEL, WORD, PPT, VSD, WIN_EXE, XPC, UNKNOWN
	}

	/** 可以直接播放的音视频 */
	public static final String[] MEDIA_EXTS = { "mp3", "wav", "amr", "aac", "m4a", "ogg", "mp4", "3gp", "avi", "mkv",
			"mov", "wmv", "flv", "rmvb" };

	/** 可以在线播放的音视频 */
	public static final String[] ONLINE_PLAYABLE_EXTS = { "mp3", "aac", "m4a", "mp4", "3gp" };

	private static final String[] IMG = { "jpg", "jpeg", "png", "gif", "bmp", "webp" };
	private static final String[] UNKNOW_IMG = { "tif", "tiff", "ico", "svg", "heic" };
	private static final String[] VIDEO = { "mp4", "3gp", "avi", "mkv", "mov", "wmv", "flv", "rmvb", "rm", "mpg", "mpeg" };
	private static final String[] AUDIO = { "mp3", "wav", "amr", "aac", "m4a", "ogg", "wma", "flac" };
	private static final String[] DESIGN = { "psd", "ai", "cdr", "dwg", "sketch" };
	private static final String[] ZIP = { "zip", "rar", "7z", "tar", "gz", "bz2" };
	private static final String[] TXT = { "txt", "log", "ini", "xml", "json", "csv" };
	private static final String[] EXCEL = { "xls", "xlsx", "et" };
	private static final String[] WORD = { "doc", "docx", "wps", "rtf" };
	private static final String[] PPT = { "ppt", "pptx", "dps" };

	/**
	 * 按文件名的扩展名归类。
	 */
	public static ContentKind getContentKind(String name) {
		// Only the text after the last dot counts: "backup.tar.gz" gives "gz" and so ZIP, while
		// "README" gives "" and so UNKNOWN.
		String ext = extension(name);
		if (in(ext, IMG)) {
			return ContentKind.IMG;
		}
		if (in(ext, UNKNOW_IMG)) {
			return ContentKind.UNKNOW_IMG;
		}
		if (in(ext, VIDEO)) {
			return ContentKind.VIDEO;
		}
		if (in(ext, AUDIO)) {
			return ContentKind.AUDIO;
		}
		if (in(ext, DESIGN)) {
			return ContentKind.DESIGN;
		}
		if (in(ext, ZIP)) {
			return ContentKind.ZIP;
		}
		if (in(ext, TXT)) {
			return ContentKind.TXT;
		}
		if (in(ext, EXCEL)) {
			return ContentKind.EXCEL;
		}
		if (in(ext, WORD)) {
			return ContentKind.WORD;
		}
		if (in(ext, PPT)) {
			return ContentKind.PPT;
		}
		// These kinds have one or two extensions each, so they are compared directly instead of
		// through a list.
		if ("apk".equals(ext)) {
			return ContentKind.APK;
		}
		if ("pdf".equals(ext)) {
			return ContentKind.PDF;
		}
		if ("vsd".equals(ext) || "vsdx".equals(ext)) {
			return ContentKind.VSD;
		}
		if ("exe".equals(ext) || "msi".equals(ext)) {
			return ContentKind.WIN_EXE;
		}
		if ("xpc".equals(ext)) {
			return ContentKind.XPC;
		}
		return ContentKind.UNKNOWN;
	}

	public static int getIconRes(ContentKind kind) {
		// A null kind gets the same icon as UNKNOWN.
		if (kind == null) {
			return R.drawable.unknownmax;
		}
		switch (kind) {
		// Both image kinds share one icon.
		case IMG:
		case UNKNOW_IMG:
			return R.drawable.imagesmax;
		case VIDEO:
			return R.drawable.icon_avi_file_max;
		case AUDIO:
			return R.drawable.icon_audio_file_max;
		case APK:
			return R.drawable.apkmax;
		case DESIGN:
			return R.drawable.designmax;
		case ZIP:
			return R.drawable.compressmax;
		case PDF:
			return R.drawable.pdfmax;
		case TXT:
			return R.drawable.txtmax;
		case EXCEL:
			return R.drawable.xlsmax;
		case WORD:
			return R.drawable.docmax;
		case PPT:
			return R.drawable.pptmax;
		case VSD:
			return R.drawable.vsdmax;
		case WIN_EXE:
			return R.drawable.exemax;
		case XPC:
			return R.drawable.xpcmax;
		default:
			return R.drawable.unknownmax;
		}
	}

	/**
	 * 文件名的扩展名是否在 types 里（不分大小写）。
	 */
	public static boolean isInTypes(String name, String[] types) {
		// types must not be null, since the loop walks it directly; its entries must be lower case
		// to ever match.
		return in(extension(name), types);
	}

	private static String extension(String name) {
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		// A name with no dot, or one ending in a dot, yields an empty extension. Locale.US keeps
		// lower-casing independent of the device language, so "PHOTO.JPG" becomes "jpg".
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
	}

	private static boolean in(String ext, String[] types) {
		for (String t : types) {
			// The comparison is exact and case-sensitive, so an empty extension matches nothing as
			// long as no list holds "".
			if (t.equals(ext)) {
				return true;
			}
		}
		return false;
	}
}
