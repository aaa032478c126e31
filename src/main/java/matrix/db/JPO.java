package matrix.db;

import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

/**
 * Runs program (JPO) calls.
 */
public class JPO {
	public static Object invoke(Context context, String progName, String[] constructArgs, String methodName, String[] methodArgs, Class returnClass) throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}

	public static Object invokeLocal(Context context, JPOInvocationParams params) throws MatrixException {
		throw new UnsupportedOperationException("not yet: Application server side: MatrixXMLServlet, Context and JPO, the exec job, the kernel stand-in");
	}
}
