/*
 * Checks that MCSInfo.execJPO runs a TestPrograms method on the test server with a logged-in
 * session cookie and returns its value. Both forms are tested: the static one, which takes a
 * request, and the instance one on a configured MCSInfo. Without a cookie the call fails with
 * FcsException.
 */
package com.calnera.fcs.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

import com.calnera.fcs.TestKernel;
import com.calnera.fcs.TestPrograms;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.fcs.FcsContext;

import matrix.util.JPOInvocationParams;

/** MCSInfo.execJPO, static and instance: a program run on the application server through JPO.invoke. */
class MCSInfoExecJPOTest {
    /**
     * The result class is Object, so the value comes back as whatever the program returns, an
     * Integer for count.
     */
    private static JPOInvocationParams call(String method, String... args) {
        return new JPOInvocationParams(TestPrograms.class.getName(), null, method, args, Object.class);
    }

    @Test
    void execJPORunsAProgramOnTheApplicationServer() throws Exception {
        String base = TestServer.start();
        String bob = TestKernel.login("bob", "hunter2");
        // a browser request without cookies of its own; the static form builds an FcsContext with no ticket
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> null);
        // count answers the number of arguments, 2 for "x" and "y".
        assertEquals(2, MCSInfo.execJPO(request, base, bob, call("count", "x", "y")));

        MCSInfo info = new MCSInfo();
        info.setContextConnect(base);
        info.setCookieString(bob);
        // user answers the login name of the session the cookie names, here "bob".
        assertEquals("bob", info.execJPO(new FcsContext(), call("user")));

        // An empty cookie string means no session, and the call must fail instead of running.
        info.setCookieString("");
        assertThrows(FcsException.class, () -> info.execJPO(new FcsContext(), call("user")));
    }
}
