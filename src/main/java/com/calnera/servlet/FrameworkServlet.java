package com.calnera.servlet;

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

	protected boolean isLoggedIn(HttpServletRequest request) throws ServletException, IOException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	protected boolean isLoggedIn(HttpServletRequest request, boolean login) throws ServletException, IOException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	protected Context getMainContext(HttpSession session) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	protected boolean getDebug() {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	protected void debug(String message) {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
