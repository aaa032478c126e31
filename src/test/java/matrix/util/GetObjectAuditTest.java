package matrix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestKernel;
import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.ExecData;
import com.calnera.fcs.common.ExecResponse;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import matrix.db.Context;
import matrix.db.TicketParam;

/**
 * The GetObjectAudit command on the kernel stand-in's data file: started where the kernel runs
 * programs (MatrixXMLServlet, /exec), and called in-process for its rules.
 */
class GetObjectAuditTest {
    /**
     * B1 has two entries and B2 has one, so the window test can drop one of B1's entries and all
     * of B2's. B3 is never asked for, and R1 is a relationship, so neither should appear in a bus
     * report.
     */
    static final String DATA = "<kernel>\n"
            + "<businessObject type='Part' physicalid='B1' cestamp='CE1' vault='vplm'>\n"
            + "  <history><event>create</event><user>creator</user><time>2026-01-10 10:00</time></history>\n"
            + "  <history><event>modify</event><user>creator</user><time>2026-02-10 10:00</time></history>\n"
            + "</businessObject>\n"
            + "<businessObject type='Document' physicalid='B2' cestamp='CE2' vault='vplm'>\n"
            + "  <history><event>create</event><user>creator</user><time>2026-03-10 10:00</time></history>\n"
            + "</businessObject>\n"
            + "<businessObject type='Part' physicalid='B3' cestamp='CE3' vault='vplm'>\n"
            + "  <history><event>create</event><user>creator</user><time>2026-01-10 10:00</time></history>\n"
            + "</businessObject>\n"
            + "<relationship type='EBOM' physicalid='R1' cestamp='CE4' vault='vplm'>\n"
            + "  <history><event>connect</event><user>creator</user><time>2026-01-20 10:00</time></history>\n"
            + "</relationship>\n"
            + "</kernel>\n";

    @TempDir
    static Path dir;

    /** Writes the data file and names it in the setting the stand-in reads. */
    @BeforeAll
    static void dataFile() throws Exception {
        Path data = dir.resolve("kernel-data.xml");
        Files.writeString(data, DATA);
        System.setProperty("ematrix.kernel.data", data.toString());
    }

    @AfterAll
    static void noDataFile() {
        System.clearProperty("ematrix.kernel.data");
    }

    static String run(String... args) throws Exception {
        return GetObjectAudit.mxMain(Context.NULL_CONTEXT, args);
    }

    /** The reports of an answer, which has no wrapper element of its own. */
    static List<Element> reports(String answer) throws Exception {
        // Sibling report elements are not a well-formed document on their own, so they are wrapped
        // in an answer root before parsing; an empty answer yields an empty list.
        return new SAXBuilder().build(new StringReader("<answer>" + answer + "</answer>")).getRootElement().getChildren("report");
    }

    /**
     * Event names in document order, used to compare an object's history with the expected list.
     */
    static List<String> events(Element object) {
        return object.getChildren("history").stream().map(h -> h.getChildText("event")).toList();
    }

    @Test
    void runsAsAProgramCallPostedToMatrixXMLServlet() throws Exception {
        StringBuilder call = new StringBuilder("<call program=\"matrix.util.GetObjectAudit\" method=\"mxMain\">");
        for (String arg : new String[] {"-physicalids", "B1,B2", "-kind", "bus", "-dateformat", "yyyy-MM-dd HH:mm"}) {
            call.append("<methodArg>").append(arg).append("</methodArg>");
        }
        call.append("</call>");
        // MatrixXMLDispatch turns each methodArg into a method argument and puts a String return
        // in a result element, so the report XML comes back as that element's text.
        TestServer.Answer a = TestServer.send("POST", TestKernel.servlet(), Map.of("Authorization", TestKernel.basic("alice", "secret")),
                call.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, a.status);
        Element result = new SAXBuilder().build(new StringReader(a.text())).getRootElement();
        assertEquals("result", result.getName(), a.text());
        // getText unescapes the report markup, which is then parsed a second time.
        List<Element> reports = reports(result.getText());
        assertEquals(2, reports.size());
        assertEquals("B1", reports.get(0).getChild("businessObject").getChildText("physicalid"));
        assertEquals("B2", reports.get(1).getChild("businessObject").getChildText("physicalid"));
    }

    @Test
    void runsAsTheProgramOfAnExecTicket() throws Exception {
        JobTicket ticket = CommonFunctions.createTicket(null, "exec", new TicketParam(""));
        // With -kind conn only relationship elements are searched, so B1 among the ids is ignored
        // and only R1 is reported.
        ticket.addRequest(new ExecData(new JPOInvocationParams("matrix.util.GetObjectAudit", null, "mxMain",
                new String[] {"-physicalids", "R1,B1", "-kind", "conn", "-dateformat", "yyyy-MM-dd HH:mm"}, String.class)));
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("exec"), Map.of("jobTicket", ticket.getExportStr()));
        assertEquals(200, a.status, a.text());
        Object answer = new ExecResponse(new JobReceipt(a.text().trim()).getResponses().get(0)).getReturnData();
        List<Element> reports = reports((String) answer);
        assertEquals(1, reports.size());
        Element r1 = reports.get(0).getChild("relationship");
        assertEquals("R1", r1.getChildText("physicalid"));
        assertEquals("EBOM", r1.getChildText("adminType"));
        assertEquals(List.of("connect"), events(r1));
    }

    @Test
    void busReportsEachAskedObjectWithItsHistory() throws Exception {
        List<Element> reports = reports(run("-physicalids", "B1,B2", "-kind", "bus", "-dateformat", "yyyy-MM-dd HH:mm"));
        assertEquals(2, reports.size());
        Element report = reports.get(0);
        assertEquals("creator", report.getAttributeValue("user"));
        // Transaction and entry uids are checked only for shape: 32 upper-case hex digits.
        assertTrue(report.getAttributeValue("transaction").matches("[0-9A-F]{32}"));
        Element b1 = report.getChild("businessObject");
        assertEquals("add", b1.getAttributeValue("action"));
        assertEquals("B1", b1.getChildText("physicalid"));
        assertEquals("CE1", b1.getChildText("cestamp"));
        assertEquals("Part", b1.getChildText("adminType"));
        assertEquals(List.of("create", "modify"), events(b1));
        Element entry = b1.getChildren("history").get(1);
        assertEquals("2026-02-10 10:00", entry.getChildText("time"));
        // The second entry of B1 is the modify event, and its creating field is expected to be
        // FALSE.
        assertEquals("FALSE", entry.getChildText("creating"));
        assertTrue(entry.getChildText("uid").matches("[0-9A-F]{32}"));
        Element b2 = reports.get(1).getChild("businessObject");
        assertEquals("B2", b2.getChildText("physicalid"));
        assertEquals("Document", b2.getChildText("adminType"));
        assertEquals(List.of("create"), events(b2));
    }

    @Test
    void fromAndToLeaveOutEntriesOutsideTheWindowAndEmptyObjects() throws Exception {
        // Traced on the data: B1's create at 2026-01-10 10:00 equals -from yet is left out, so the
        // lower bound is exclusive, while its modify on 2026-02-10 lies inside. B2's only entry,
        // 2026-03-10, falls after -to, so B2 has no entries left and gets no report at all.
        List<Element> reports = reports(run("-physicalids", "B1,B2", "-kind", "bus", "-dateformat", "yyyy-MM-dd HH:mm",
                "-from", "2026-01-10 10:00", "-to", "2026-03-01 00:00"));
        assertEquals(1, reports.size());
        Element b1 = reports.get(0).getChild("businessObject");
        assertEquals("B1", b1.getChildText("physicalid"));
        assertEquals(List.of("modify"), events(b1));
    }

    @Test
    void missingPhysicalidsFailsWithTheStdArgsMessage() {
        MatrixException e = assertThrows(MatrixException.class, () -> run("-kind", "bus"));
        // The exact text is compared, so the option's label PhysicalIDs is part of what this test
        // fixes.
        assertEquals("GetObjectAudit: missing required option -physicalids (PhysicalIDs)", e.getMessage());
    }

    @Test
    void anotherKindGivesAnEmptyAnswer() throws Exception {
        // A kind other than bus or conn gives an empty string rather than an error, even though B1
        // exists.
        assertEquals("", run("-physicalids", "B1", "-kind", "doc"));
    }
}
