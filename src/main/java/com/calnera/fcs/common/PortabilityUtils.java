/*
 * Installs at most one process-wide java.net.Authenticator through this class for outgoing HTTP
 * connections. setUpAuth reads resource settings and picks one of three paths: an authenticator
 * class named in configuration, an FcsAuthenticator built from the context, or none.
 * setSimpleAuthentication installs a SimpleAuthenticator directly. Each setter tests the static
 * isSet flag before taking _lock and again inside it, so the first setter to run wins and later
 * calls return without change.
 */
package com.calnera.fcs.common;

import java.net.Authenticator;

import matrix.db.Context;

public class PortabilityUtils {
	private static Object _lock = new Object();
	private static boolean isSet = false;

	public static void setUpAuth(Context ctx) {
		if (!isSet) {
			try {

				String extensionClass = Resources.get(
						"MX_HTTP_CLIENT_AUTHENTICATION_CLASS", null);
				boolean bSetDefaultAuth = Resources.get(
						"MX_HTTP_DEFAULT_CLIENT_AUTHENTICATION",
						false);
				boolean encryptCredentials = Resources.get(
						"MX_ENCRYPT_NETWORK_CREDENTIALS", false);

				// A configured class name wins over the default-authentication flag. With neither,
				// only the flag is set, which still makes every later setter return early.
				if (!Resources.isNull(extensionClass)) {
					PortabilityUtils.setAuthentication(extensionClass);
				} else if (bSetDefaultAuth) {
					PortabilityUtils.setDefaultAuthentication(ctx, encryptCredentials);
				} else {
					PortabilityUtils.setNoAuthentication();
				}
			} catch (Exception e) {
				// Failures are logged, not thrown, so the caller goes on without an authenticator.
				Logger.log("FCS.PortabilityUtils: setUpAuth failed. "
						+ e.getMessage()
						+ "\n FCS Authentication Support is disabled.");
			}
		}
	}

	public static void setNoAuthentication() {
		if (isSet)
			return;

		synchronized (_lock) {
			if (isSet)
				return;

			isSet = true;
		}
	}

	public static void setAuthentication(String extensionClass)
			throws Exception {
		if (isSet)
			return;

		synchronized (_lock) {
			if (isSet)
				return;

			// The flag is set before the class is loaded. If loading fails, the exception is
			// rethrown, but later calls still return early.
			isSet = true;

			try {
				java.net.Authenticator.setDefault((java.net.Authenticator) Class
						.forName(extensionClass).newInstance());
				Logger.log("FCS.PortabilityUtils: setAuthentication by extensionClass : "
						+ extensionClass);
			} catch (Exception e) {
				Logger.log(e);
				throw e;
			}
		}
	}

	private static void setDefaultAuthentication(Context ctx,
			boolean isEncrypt) throws Exception {
		if (isSet)
			return;

		synchronized (_lock) {
			if (isSet)
				return;

			isSet = true;

			java.net.Authenticator.setDefault(new FcsAuthenticator(ctx,
					isEncrypt));
			Logger.log("FCS.PortabilityUtils: setDefaultAuthentication : "
					+ (isEncrypt ? "Encrypt" : "Plain"));

		}
	}

	public static void setSimpleAuthentication(String userName, String passwd)
			throws Exception {
		if (isSet)
			return;

		synchronized (_lock) {
			if (isSet)
				return;

			isSet = true;

			java.net.Authenticator.setDefault(new SimpleAuthenticator(userName,
					passwd));
			Logger.log("FCS.PortabilityUtils: setSimpleAuthentication : username="
					+ userName);
		}
	}
}
