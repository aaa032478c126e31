package matrix.db;

import com.calnera.client.fcs.Mime64;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;

import matrix.util.JPOInvocationParams;
import matrix.util.MatrixException;

/**
 * Runs program (JPO) calls. A program is a Java class: either it has a (Context, String[])
 * constructor that takes the constructor arguments and the method takes (Context, String[]), or
 * the method is static and takes (Context, String[]).
 */
public class JPO {
	/**
	 * On a remote context the call is posted to the application server's MatrixXMLServlet and its
	 * value read back from the reply; on a local one it is invokeLocal.
	 */
	public static Object invoke(Context context, String progName, String[] constructArgs, String methodName, String[] methodArgs, Class returnClass) throws MatrixException {
		if (!context.isRemote()) {
			return invokeLocal(context, new JPOInvocationParams(progName, constructArgs, methodName, methodArgs, returnClass));
		}
		Element call = new Element("call").setAttribute("program", progName).setAttribute("method", methodName);
		addTexts(call, "constructArg", constructArgs);
		addTexts(call, "methodArg", methodArgs);
		String reply = context.send(new XMLOutputter().outputString(new Document(call)).getBytes(StandardCharsets.UTF_8));
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Element root = builder.build(new StringReader(reply)).getRootElement();
			if (root.getName().equals("exception")) {
				throw new MatrixException(root.getText());
			}
			if (!"java".equals(root.getAttributeValue("encoding"))) {
				return root.getText();
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Mime64.decode(root.getText())))) {
				return in.readObject();
			}
		} catch (MatrixException e) {
			throw e;
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * Runs the program in this JVM for the context. A failure of the program is thrown as a
	 * MatrixException whose cause is the program's exception.
	 */
	public static Object invokeLocal(Context context, JPOInvocationParams params) throws MatrixException {
		String[] constructArgs = params.getConstructArgs() == null ? new String[0] : params.getConstructArgs();
		String[] methodArgs = params.getMethodArgs() == null ? new String[0] : params.getMethodArgs();
		Class<?>[] types = { Context.class, String[].class };
		try {
			Class<?> program = Class.forName(params.getClassName(), true, Thread.currentThread().getContextClassLoader());
			Method method = program.getMethod(params.getMethodName(), types);
			Object target = null;
			if (!Modifier.isStatic(method.getModifiers())) {
				target = program.getConstructor(types).newInstance(context, constructArgs);
			}
			return method.invoke(target, context, methodArgs);
		} catch (InvocationTargetException e) {
			throw new MatrixException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new MatrixException(e);
		}
	}

	private static void addTexts(Element call, String name, String[] texts) {
		if (texts != null) {
			for (String text : texts) {
				call.addContent(new Element(name).setText(text));
			}
		}
	}
}
