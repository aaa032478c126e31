package matrix.util;

/**
 * String replacement. A null string is returned as it is.
 */
public class StringUtils {
	/**
	 * Replaces every occurrence of target, taken literally.
	 */
	public static String replace(String s, String target, String replacement) {
		if (s == null)
			return s;
		return s.replace(target, replacement);
	}

	/**
	 * Replaces every match of regex, with the rules of String.replaceAll.
	 */
	public static String replaceAll(String s, String regex, String replacement) {
		if (s == null)
			return s;
		return s.replaceAll(regex, replacement);
	}
}
