package matrix.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Options of a command: declared with addString, read from the arguments by process.
 */
public class StdArgs {
	private final String _command;
	private final Map<String, String> _descriptions = new LinkedHashMap<>();
	private final Set<String> _required = new LinkedHashSet<>();
	private final Map<String, String> _values = new HashMap<>();

	public StdArgs(String command, boolean flag1, boolean flag2) {
		_command = command;
	}

	public void addString(String name, String description, boolean required) {
		_descriptions.put(name, description);
		if (required)
			_required.add(name);
	}

	/**
	 * Reads "-name value" pairs, for example -kind bus; the values of an earlier call are dropped.
	 */
	public void process(String[] args) throws MatrixException {
		_values.clear();
		for (int i = 0; i + 1 < args.length; i += 2)
			_values.put(args[i].substring(1), args[i + 1]);
		for (String name : _required) {
			if (!_values.containsKey(name))
				throw new MatrixException(_command + ": missing required option -" + name + " (" + _descriptions.get(name) + ")");
		}
	}

	public String getValue(String name, String dflt) {
		return _values.getOrDefault(name, dflt);
	}
}
