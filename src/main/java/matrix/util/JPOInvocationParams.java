package matrix.util;

import java.io.Serializable;

/**
 * One program (JPO) call: the program, its constructor arguments, the method, its arguments and
 * the class of the value it returns. It travels inside a ticket, so it is Serializable. Either
 * argument array may be null.
 */
public class JPOInvocationParams implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _progName;
	private final String[] _constructArgs;
	private final String _methodName;
	private final String[] _methodArgs;
	private final Class _returnClass;

	public JPOInvocationParams(String progName, String[] constructArgs, String methodName, String[] methodArgs, Class returnClass) {
		_progName = progName;
		_constructArgs = constructArgs;
		_methodName = methodName;
		_methodArgs = methodArgs;
		_returnClass = returnClass;
	}

	/**
	 * The program is the Java class of that name.
	 */
	public String getClassName() {
		return _progName;
	}

	public String getProgName() {
		return _progName;
	}

	public String[] getConstructArgs() {
		return _constructArgs;
	}

	public String getMethodName() {
		return _methodName;
	}

	public String[] getMethodArgs() {
		return _methodArgs;
	}

	public Class getReturnClass() {
		return _returnClass;
	}
}
