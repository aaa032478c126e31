package matrix.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import matrix.db.Context;

/** The GetObjectAudit command on the kernel stand-in's data file, called in-process. */
class GetObjectAuditTest {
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
        return new SAXBuilder().build(new StringReader("<answer>" + answer + "</answer>")).getRootElement().getChildren("report");
    }

    static List<String> events(Element object) {
        return object.getChildren("history").stream().map(h -> h.getChildText("event")).toList();
    }

    @Test
    void busReportsEachAskedObjectWithItsHistory() throws Exception {
        List<Element> reports = reports(run("-physicalids", "B1,B2", "-kind", "bus", "-dateformat", "yyyy-MM-dd HH:mm"));
        assertEquals(2, reports.size());
        Element report = reports.get(0);
        assertEquals("creator", report.getAttributeValue("user"));
        assertTrue(report.getAttributeValue("transaction").matches("[0-9A-F]{32}"));
        Element b1 = report.getChild("businessObject");
        assertEquals("add", b1.getAttributeValue("action"));
        assertEquals("B1", b1.getChildText("physicalid"));
        assertEquals("CE1", b1.getChildText("cestamp"));
        assertEquals("Part", b1.getChildText("adminType"));
        assertEquals(List.of("create", "modify"), events(b1));
        Element entry = b1.getChildren("history").get(1);
        assertEquals("2026-02-10 10:00", entry.getChildText("time"));
        assertEquals("FALSE", entry.getChildText("creating"));
        assertTrue(entry.getChildText("uid").matches("[0-9A-F]{32}"));
        Element b2 = reports.get(1).getChild("businessObject");
        assertEquals("B2", b2.getChildText("physicalid"));
        assertEquals("Document", b2.getChildText("adminType"));
        assertEquals(List.of("create"), events(b2));
    }

    @Test
    void connReportsTheConnectionsOnly() throws Exception {
        List<Element> reports = reports(run("-physicalids", "R1,B1", "-kind", "CONN", "-dateformat", "yyyy-MM-dd HH:mm"));
        assertEquals(1, reports.size());
        Element r1 = reports.get(0).getChild("relationship");
        assertEquals("R1", r1.getChildText("physicalid"));
        assertEquals("EBOM", r1.getChildText("adminType"));
        assertEquals(List.of("connect"), events(r1));
    }

    @Test
    void fromAndToLeaveOutEntriesOutsideTheWindowAndEmptyObjects() throws Exception {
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
        assertEquals("GetObjectAudit: missing required option -physicalids (PhysicalIDs)", e.getMessage());
    }

    @Test
    void anotherKindGivesAnEmptyAnswer() throws Exception {
        assertEquals("", run("-physicalids", "B1", "-kind", "doc"));
    }
}
