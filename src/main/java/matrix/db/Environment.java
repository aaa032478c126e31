package matrix.db;

import matrix.util.MatrixException;

/**
 * The kernel's environment values.
 */
public class Environment {
	public static String getValue(Context context, String name) throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	/** True: this API runs in a Java VM, so paths keep the '/' separator. */
	public static boolean isJava() {
		return true;
	}
}
