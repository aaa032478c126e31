// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.calnera.client.fcs.Mime64;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import matrix.db.JPO;
import matrix.util.JPOInvocationParams;

/**
 * Runs the call posted as XML for a session and writes the XML reply.
 *
 * The request is one program call:
 * <pre>
 * &lt;call program="class name" method="name"&gt;
 *   &lt;constructArg&gt;text&lt;/constructArg&gt;...  &lt;methodArg&gt;text&lt;/methodArg&gt;...
 * &lt;/call&gt;
 * </pre>
 * The reply is &lt;result&gt;text&lt;/result&gt; for a String, &lt;result encoding="java"&gt;
 * with the Base64 of the serialized value for any other value (null included), or
 * &lt;exception&gt;message&lt;/exception&gt; when the call fails.
 */
public class MatrixXMLDispatch {
	/**
	 * Runs the call through JPO.invokeLocal for the session's context and returns the identity
	 * it ran under. The state map is not used.
	 */
	public static bosContext dispatch(MatrixSession session, MatrixBufferedInputStream in, Writer out, OutputStream rawOut, Map<String, Object> state) throws Exception {
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Element call = builder.build(in).getRootElement();
		JPOInvocationParams params = new JPOInvocationParams(call.getAttributeValue("program"), texts(call, "constructArg"),
				call.getAttributeValue("method"), texts(call, "methodArg"), null);
		Element reply;
		try {
			Object value = JPO.invokeLocal(session.getContext(), params);
			reply = new Element("result");
			if (value instanceof String) {
				reply.setText((String) value);
			} else {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
					oos.writeObject(value);
				}
				reply.setAttribute("encoding", "java");
				reply.setText(Mime64.encode(bytes.toByteArray()));
			}
		} catch (Exception e) {
			reply = new Element("exception").setText(String.valueOf(e.getMessage()));
		}
		out.write(new XMLOutputter().outputString(new Document(reply)));
		return new bosContext(session);
	}

	private static String[] texts(Element call, String name) {
		List<String> list = new ArrayList<String>();
		for (Element e : call.getChildren(name)) {
			list.add(e.getText());
		}
		return list.toArray(new String[0]);
	}
}
