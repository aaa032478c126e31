package com.calnera.servlet;

import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import matrix.db.Context;

/**
 * Base of the web app's servlets that work on a logged-in context.
 */
public abstract class FrameworkServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * See Framework.isLoggedIn: the web session's main context, or Basic credentials.
	 */
	protected boolean isLoggedIn(HttpServletRequest request) throws ServletException, IOException {
		return Framework.isLoggedIn(request);
	}

	/**
	 * With login true the caller needs a logged-in request: one that cannot be logged in fails.
	 */
	protected boolean isLoggedIn(HttpServletRequest request, boolean login) throws ServletException, IOException {
		boolean loggedIn = Framework.isLoggedIn(request);
		if (login && !loggedIn) {
			throw new ServletException("Not logged in");
		}
		return loggedIn;
	}

	protected Context getMainContext(HttpSession session) {
		return Framework.getMainContext(session);
	}

	/** The setting ematrix.fcs.debug. */
	protected boolean getDebug() {
		return Resources.getDebug();
	}

	protected void debug(String message) {
		Logger.log(message, Logger.INFO);
	}
}
