// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

/**
 * A query on the kernel's data, read from the XML data file named by the setting
 * ematrix.kernel.data (unset: no data). The file holds businessObject and relationship elements
 * with the attributes type, physicalid, cestamp and vault, each with history children whose own
 * children (event, time, user, ...) make one entry. Only the vault pattern "*" and the where form
 * "physicalid matchlist '&lt;ids&gt;' '&lt;separator&gt;'" are understood. Each row maps a select
 * to its values.
 */
public class bosQuery {
	public static final String DATA_FILE = "ematrix.kernel.data";
	private static final Pattern MATCHLIST = Pattern.compile("physicalid\\s+matchlist\\s+'([^']*)'\\s+'([^']+)'");

	private final LinkedList<Map<String, List<String>>> _rows = new LinkedList<>();

	/**
	 * Runs the query at once; kind is the element name, businessObject or relationship.
	 */
	public bosQuery(String kind, String vaultPattern, String where, List<String> selects) throws IOException {
		if (!"*".equals(vaultPattern))
			throw new IllegalArgumentException("vault pattern not supported: " + vaultPattern);
		Matcher m = MATCHLIST.matcher(where == null ? "" : where.trim());
		if (!m.matches())
			throw new IllegalArgumentException("where clause not supported: " + where);
		List<String> ids = Arrays.asList(m.group(1).split(Pattern.quote(m.group(2))));
		String path = Resources.get(DATA_FILE, null);
		if (path == null)
			return;
		Element root;
		try {
			root = new SAXBuilder().build(new File(path)).getRootElement();
		} catch (JDOMException e) {
			throw new IOException("kernel data file " + path + ": " + e.getMessage(), e);
		}
		for (Element object : root.getChildren(kind)) {
			if (ids.contains(object.getAttributeValue("physicalid", ""))) {
				Map<String, List<String>> row = new HashMap<>();
				for (String select : selects)
					row.put(select, select(object, select));
				_rows.add(row);
			}
		}
	}

	private static List<String> select(Element object, String select) {
		switch (select) {
		case "type":
		case "physicalid":
		case "cestamp":
			return List.of(object.getAttributeValue(select, ""));
		case "history":
		case "history.xml":
		case "history.time":
			List<String> values = new ArrayList<>();
			for (Element entry : object.getChildren("history"))
				values.add(history(entry, select));
			return values;
		default:
			throw new IllegalArgumentException("select not supported: " + select);
		}
	}

	/**
	 * history.time: "time: " and the entry's time; history.xml: the entry as an XML fragment;
	 * history: the entry as a line of text, "event - name: value  name: value".
	 */
	private static String history(Element entry, String select) {
		if (select.equals("history.time"))
			return "time: " + entry.getChildTextTrim("time");
		if (select.equals("history.xml")) {
			StringBuilder sb = new StringBuilder();
			sb.append("<history>\n");
			for (Element field : entry.getChildren())
				sb.append("      ").append(new XMLOutputter().outputString(field)).append('\n');
			return sb.append("    </history>\n").toString();
		}
		StringJoiner line = new StringJoiner("  ", entry.getChildText("event") + " - ", "");
		for (Element field : entry.getChildren())
			if (!field.getName().equals("event"))
				line.add(field.getName() + ": " + field.getText());
		return line.toString();
	}

	/**
	 * The next rows, at most count of them; none once all were fetched.
	 */
	public List<Map<String, List<String>>> fetch(int count) {
		List<Map<String, List<String>>> page = new ArrayList<>();
		while (page.size() < count && !_rows.isEmpty())
			page.add(_rows.removeFirst());
		return page;
	}
}
