package matrix.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestKernel;
import com.calnera.fcs.common.Logger;

import matrix.util.MatrixException;

/** Local contexts on the kernel stand-in: login, environment values and the kernel trace. */
class KernelContextTest {
    @Test
    void localContextsLogInToTheStandIn() throws Exception {
        // Kernel.login reads the users file named by ematrix.kernel.users on every call, and with
        // no file every login fails, so the test users must be in place before connecting.
        TestKernel.useTestUsers();
        Context context = new Context("");
        context.getSession().setUserName("alice");
        context.getSession().setPassword("wrong");
        // A failed connect leaves the context reusable: the same context connects once the
        // password is corrected.
        assertThrows(MatrixException.class, context::connect);
        context.getSession().setPassword("secret");
        context.connect();
        assertEquals("alice", context.getUser());
    }

    @Test
    void environmentValuesComeFromTheStandIn() throws Exception {
        // Kernel.getEnvironment falls back to the setting MX_ plus the name when no process
        // variable exists, so FCSTESTVALUE is answered from this property.
        System.setProperty("MX_FCSTESTVALUE", "/opt/install");
        try {
            assertEquals("/opt/install", Environment.getValue(new Context(""), "FCSTESTVALUE"));
            assertNull(Environment.getValue(new Context(""), "FCSTESTUNDEFINED"));
        } finally {
            System.clearProperty("MX_FCSTESTVALUE");
        }
    }

    @Test
    void loggerReachesTheKernelTraceWhenKernelDebugIsOn(@TempDir Path dir) throws Exception {
        Path trace = dir.resolve("trace.txt");
        System.setProperty("ematrix.kernel.trace", trace.toString());
        try {
            Logger.log("not traced", Logger.INFO);
            // Kernel.trace creates the file only when it appends a line, so its absence shows the
            // first message never reached the trace.
            assertFalse(Files.exists(trace));
            System.setProperty("ematrix.fcs.kernel_debug", "true");
            Logger.log("traced line", Logger.INFO);
            String text = Files.readString(trace);
            // Kernel.trace writes the category in brackets with no space after it, as in
            // [fcs]traced line.
            assertTrue(text.startsWith("[fcs]") && text.contains("traced line"), text);
        } finally {
            System.clearProperty("ematrix.kernel.trace");
            System.clearProperty("ematrix.fcs.kernel_debug");
        }
    }
}
