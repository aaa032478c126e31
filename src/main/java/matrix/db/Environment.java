package matrix.db;

import com.calnera.jdl.Kernel;

import matrix.util.MatrixException;

/**
 * The kernel's environment values.
 */
public class Environment {
	/**
	 * The value from this JVM's kernel stand-in (its environment variable of that name, else the
	 * setting MX_&lt;name&gt;), null when undefined.
	 */
	public static String getValue(Context context, String name) throws MatrixException {
		return Kernel.getEnvironment(name);
	}

	/** True: this API runs in a Java VM, so paths keep the '/' separator. */
	public static boolean isJava() {
		return true;
	}
}
