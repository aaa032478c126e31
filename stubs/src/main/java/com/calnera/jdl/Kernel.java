// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import com.calnera.fcs.common.Resources;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.UUID;

/**
 * The kernel of this JVM: its users and passwords, its environment and its trace.
 *
 * Users and passwords are the lines user=password of the properties file named by the setting
 * ematrix.kernel.users; with no such file nobody can log in. Trace lines go to the file named by
 * ematrix.kernel.trace, or to standard error.
 */
public class Kernel {
	/**
	 * True when the users file holds the user with this password. The file is read on each
	 * login, so edits count at once.
	 */
	public static boolean login(String user, String password) throws IOException {
		String file = Resources.get("ematrix.kernel.users", null);
		if (file == null || user == null || password == null) {
			return false;
		}
		Properties users = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			users.load(in);
		}
		return password.equals(users.getProperty(user));
	}

	public static String newSessionId() {
		return UUID.randomUUID().toString();
	}

	/**
	 * The kernel's environment value: the process environment variable of that name, else the
	 * setting MX_<name>; null when neither is set.
	 */
	public static String getEnvironment(String name) {
		String value = System.getenv(name);
		return value != null ? value : Resources.get("MX_" + name, null);
	}

	public static synchronized void trace(String category, String message) {
		String line = "[" + category + "]" + message;
		String file = Resources.get("ematrix.kernel.trace", null);
		if (file == null) {
			System.err.println(line);
			return;
		}
		try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
			out.println(line);
		} catch (IOException e) {
			System.err.println(line);
		}
	}
}
