package matrix.util;

/**
 * Options of a command: declared with addString, read from the arguments by process.
 */
public class StdArgs {
	public StdArgs(String command, boolean flag1, boolean flag2) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void addString(String name, String description, boolean required) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public void process(String[] args) throws MatrixException {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}

	public String getValue(String name, String dflt) {
		throw new UnsupportedOperationException("not yet: The GetObjectAudit command on the kernel stand-in");
	}
}
