/*
 * Binds a web service call to a database Context and, optionally, a JPO instance. The Axis
 * constructor gets a Context from the current HTTP request, either from the logged-in session or
 * by building and connecting a new one from the message's credentials, and then creates the JPO
 * while the thread is registered with that context. The debug flags are static, so all facades
 * share them under one lock. _unbind ends the servlet session of the current request.
 */
package matrix.util;

import com.calnera.servlet.Framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import matrix.db.Context;
import matrix.db.Environment;
import matrix.db.JPOSupport;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;

public class WebServiceFacade {

  private static boolean isDebugSet;
  /**
   * Holds the last result of checkDebug, combining the "ws" trace setting with the property;
   * debug(msg) prints only while it is true, so it stays false until checkDebug is first called.
   */
  private static boolean debug;
  private static boolean debugProperty;

  private static final Object lock = new Object();

  private String _serviceName;

  protected Context CONTEXT;
  protected Object OBJECT;

  public WebServiceFacade(String serviceName, Context context, Object object) {
    _serviceName = serviceName;
    CONTEXT = context;
    OBJECT = object;
  }

  public WebServiceFacade(String wsName, MessageContext msgContext, String jpoName, boolean onNullCreate)
      throws Throwable {

    _serviceName = wsName;
    CONTEXT = getContext(msgContext, onNullCreate);
    // Registration must come before newInstance, and the finally block unregisters even when
    // creation fails, so the thread never stays bound after construction.
    JPOSupport.registerThread(CONTEXT);
    try {
      OBJECT = JPOSupport.newInstance(CONTEXT, jpoName);
    } catch (InvocationTargetException e) {
      // Rethrows the JPO constructor's own exception instead of the reflection wrapper.
      throw e.getTargetException();
    } finally {
      JPOSupport.unregisterThread();
    }
  }

  /**
   * Gets the context
   * 
   * @return the context
   */
  protected Context getContext() {
    return CONTEXT;
  }

  public Object findObject() {
    return OBJECT;
  }

  /**
   * Gets the context
   * 
   * @exception Throwable
   *              if an error occurs
   * @return the context
   */
  protected Context getContext(MessageContext msgContext, boolean createSession) throws Throwable {
    // A null argument falls back to the message context of the current Axis thread.
    if (msgContext == null) {
      msgContext = MessageContext.getCurrentContext();
    }

    javax.servlet.http.HttpServletRequest request = (HttpServletRequest) msgContext
        .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

    Context ctx = null;
    if (Framework.isLoggedIn(request)) {
      if (createSession) {
        ctx = Framework.getMainContext(request);
      } else {
        ctx = Framework.getContext(request);
      }
    } else {
      String host = Framework.getPropertyValue("ematrix.server.host");

      ctx = new Context(host);

      // Without a username the context is returned with only its host set and is never connected.
      if (msgContext.getUsername() != null) {
        ctx.setUser(msgContext.getUsername());
        ctx.setPassword(msgContext.getPassword());

        ctx.setLanguage(request.getHeader("Accept-Language"));

        // With createSession false this may be null if the request has no session. The context is
        // stored before connect, so a failed connect below invalidates the session.
        HttpSession session = request.getSession(createSession);
        if (session != null) {
          Framework.setContext(session, ctx);
        }

        try {
          ctx.connect();
        } catch (Exception ex) {
          if (session != null) {
            session.invalidate();
          }

          // Any connect failure becomes an Axis fault with code "Server.Unauthorized" and the
          // exception text as its message.
          throw new AxisFault("Server.Unauthorized", ex.toString(), null, null);
        }

        try {
          // The initializer is looked up by reflection. A missing class or an error thrown inside
          // checkInit is ignored, but other reflection errors, such as a missing method,
          // propagate.
          java.lang.Class appinit = java.lang.Class.forName("com.calnera.apps.framework.services.AppInitialization");
          java.lang.reflect.Method checkInit = appinit.getMethod("checkInit", new Class[] { Context.class,
              HttpServlet.class, HttpServletRequest.class });
          checkInit.invoke(null, new Object[] { ctx, msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLET), request });
        } catch (java.lang.reflect.InvocationTargetException ite) {
          // ignore failures thrown by the application initialization
        } catch (java.lang.ClassNotFoundException cnf) {
          // ignore if no AppInitialization class
        }

      }
    }

    // Each returned context is linked back to this facade.
    ctx.setWebServiceFacade(this);

    return ctx;
  }

  public String serviceURL() {
    String serviceURL = "";

    try {
      MessageContext msgContext = MessageContext.getCurrentContext();
      javax.servlet.http.HttpServletRequest request = (HttpServletRequest) msgContext
          .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
      javax.servlet.http.HttpServletResponse resp = (HttpServletResponse) msgContext
          .getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);

      // Any failure, such as having no current message context, leaves the URL as the empty
      // string.
      serviceURL = Framework.getFullClientSideURL(request, resp, "");
    } catch (Exception ignore) {
    }

    return serviceURL;
  }

  public void debug(String msg) {
    if (!debug) {
      return;
    }

    System.out.println(_serviceName + ":" + msg);
  }

  /**
   * Checks debug flag
   * 
   * @return true if debug mode
   */
  public boolean checkDebug() {
    return checkDebug(CONTEXT);
  }

  /**
   * Checks debug flag
   * 
   * @param context
   *          the context
   * @return true if debug mode
   */
  public static boolean checkDebug(Context context) {
    synchronized (lock) {
      debug = Context.checkTrace(context, "ws");
      // The property lookup runs at most once per class load, guarded by isDebugSet; its result
      // is kept apart from the trace setting.
      if (!isDebugSet) {
        String property = "matrix.ws.debug";
        String value = System.getProperty(property);
        if (value == null || value.equals("")) {
          try {
            value = Environment.getValue(context, property);
          } catch (MatrixException ignore) {
          }
        }

        if (value != null && value.equals("true")) {
          debugProperty = true;
        }
        isDebugSet = true;
      }
      // If the trace is off but the property was "true", this still yields true. If the trace is
      // on and the property is absent, it also yields true.
      debug = debug || debugProperty;
    }
    return debug;
  }

  /**
   * Unbind application specific context by invalidating the current session.
   */
  public void _unbind() {
    MessageContext msgContext = MessageContext.getCurrentContext();

    HttpServletRequest wsRequest = (HttpServletRequest) msgContext
        .getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);

    // Passing false means no session is created here, so with no existing session nothing happens.
    HttpSession session = wsRequest.getSession(false);
    if (session != null) {
      session.invalidate();
    }
  }
}
