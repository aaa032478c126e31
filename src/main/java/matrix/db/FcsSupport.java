package matrix.db;

import com.calnera.jdl.bosLocationSt;

/**
 * Where the file server answers. Its servlet is mapped to SERVLET_PATH below the web app's base
 * URL, and each action is a path below that.
 */
public class FcsSupport {
	public static final String SERVLET_PATH = "/servlet/fcs";

	/**
	 * The file server URL for a ticket on the given location: the location's own base URL, or
	 * baseURL when it has none, followed by SERVLET_PATH. The ticket adds "/" and the action
	 * itself, so context, action and flag do not change the URL.
	 */
	public static String getURL(Context context, String action, boolean flag, bosLocationSt location, String baseURL) {
		String url = baseURL;
		if (location != null && location.fcsURL != null && !"".equals(location.fcsURL))
			url = location.fcsURL;
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		if (!url.endsWith(SERVLET_PATH))
			url = url + SERVLET_PATH;
		return url;
	}
}
