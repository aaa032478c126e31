package com.calnera.servlet;

import com.calnera.client.fcs.Mime64;
import com.calnera.fcs.common.Resources;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * The web app's login state, contexts and texts.
 */
public class Framework {
	private static final String MAIN_CONTEXT_KEY = "ematrix.context";

	/**
	 * The character encoding of the web app's pages: the setting that Resources.getEncoding
	 * reads, UTF-8 by default. It is the same for every request.
	 */
	public static String getCharacterEncoding(HttpServletRequest request) {
		return Resources.getEncoding();
	}

	/**
	 * Logged in when the web session holds a main context. Otherwise a request with Basic
	 * credentials that the kernel accepts is logged in: its context is stored as the main context
	 * of a new web session.
	 */
	public static boolean isLoggedIn(HttpServletRequest request) {
		if (getMainContext(request.getSession(false)) != null) {
			return true;
		}
		String auth = request.getHeader("Authorization");
		if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
			return false;
		}
		String credentials = new String(Mime64.decode(auth.substring(6)), StandardCharsets.UTF_8);
		int colon = credentials.indexOf(':');
		if (colon < 0) {
			return false;
		}
		Context context = new Context((String) null);
		context.getSession().setUserName(credentials.substring(0, colon));
		context.getSession().setPassword(credentials.substring(colon + 1));
		try {
			context.connect();
		} catch (MatrixException e) {
			return false;
		}
		ServletUtil.putSessionValue(request.getSession(true), MAIN_CONTEXT_KEY, context);
		return true;
	}

	/**
	 * The session's main context; null without a session or context.
	 */
	public static Context getMainContext(HttpSession session) {
		return session == null ? null : (Context) ServletUtil.getSessionValue(session, MAIN_CONTEXT_KEY);
	}

	/**
	 * The locale of a language tag such as "en" or "fr-FR"; the JVM's default without one.
	 */
	public static Locale getLocale(String language) {
		return language == null || language.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(language);
	}

	/**
	 * The text of the key in the resource bundle of that name, in the context's locale.
	 */
	public static String format(Context context, String bundle, String key) {
		Locale locale = context.getLocale() == null ? Locale.getDefault() : context.getLocale();
		return ResourceBundle.getBundle(bundle, locale).getString(key);
	}

	/**
	 * A new frame of the request's main context.
	 */
	public static Context getFrameContext(HttpServletRequest request, String sessionId) throws MatrixException {
		return getMainContext(request.getSession(false)).getFrameContext(sessionId);
	}
}
