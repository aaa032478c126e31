/*
 * Tests the large-file check-in and check-out flows, where a file sits in a staging directory on
 * the server and is linked or copied into or out of a file store location. Each test gets a fresh
 * temporary tree with store and stage/in directories. Helpers build a one-request job ticket and
 * the __lffcs__ parameter map. Both are sent either as an HTTP form to the started test server or
 * directly through FcsService.sendTicket. Check-in takes two calls with the same ticket:
 * preCheckin, answering a PCK_ status code, then checkin, answering a receipt.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.TestServer;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;

import matrix.db.TicketParam;

/** Large files staged on the server: checkinLF (preCheckin, checkin) and checkoutLF. */
class LargeFileTest {
    /**
     * JUnit gives each test a new empty directory here, so dirs() recreates store and stage for
     * every test and no files carry over between tests.
     */
    @TempDir
    Path root;
    Path store;
    Path stage;

    @BeforeEach
    void dirs() throws Exception {
        store = Files.createDirectories(root.resolve("store"));
        stage = Files.createDirectories(root.resolve("stage"));
        // stage/in is the directory that params names as stageDir_0 under stageBaseDir; a stageDir
        // outside that base is refused, as the test of staged files elsewhere shows.
        Files.createDirectories(stage.resolve("in"));
    }

    /** The __lffcs__ params naming one staged file, stage/in/&lt;name&gt;. */
    private HashMap<String, String> params(String step, String ciType, String name) {
        // Describes exactly one staged file: stageFileNumber is 1 and every per-file key ends in
        // _0. step selects preCheckin, checkin or checkout. ciType "link" or "copy" decides
        // whether the tests later find the same file or a separate copy. With tstFileprefix
        // "tst_", the test file for a staged name X is tst_X in the same directory.
        HashMap<String, String> p = new HashMap<>();
        p.put("__lffcs__step", step);
        p.put("__lffcs__stageBaseDir", stage.toString());
        p.put("__lffcs__enoUser", "creator");
        p.put("__lffcs__ciType", ciType);
        p.put("__lffcs__tstFileprefix", "tst_");
        p.put("__lffcs__stageFileNumber", "1");
        p.put("__lffcs__stageDir_0", stage.resolve("in").toString());
        p.put("__lffcs__stageFilename_0", name);
        p.put("__lffcs__stageOriginalFilename_0", "big.bin");
        p.put("__lffcs__stageFileFormat_0", "generic");
        p.put("__lffcs__logicalFilename_0", "big.bin");
        return p;
    }

    /** Stages big.bin with its test file; with withName the ticket names the file and format. */
    private String checkinTicket(boolean withName) throws Exception {
        // "large file" is 10 bytes, which is why the check-in responses report size "10"; the
        // empty tst_big.bin is the test file that preCheckin looks for.
        Files.write(stage.resolve("in/big.bin"), "large file".getBytes());
        Files.write(stage.resolve("in/tst_big.bin"), new byte[0]);
        JobTicket ticket = CommonFunctions.createTicket(null, "checkinLF", new TicketParam());
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("store1", store));
        // Without a name the response falls back to the staged original filename "big.bin" and the
        // format "generic" from params; with one it carries "named.bin" and "text", as the two
        // check-in tests assert.
        ticket.addRequest(withName
                ? new CheckinData("store1", "store1", "text", "1.2.3.4", "named.bin", false, false, false, "")
                : new CheckinData("store1", "store1", "", "1.2.3.4", "", false, false, false, ""));
        return ticket.getExportStr();
    }

    private String checkoutTicket() throws Exception {
        // "stored file" is 11 bytes, matching the size 11 given in the CheckoutData below.
        Files.createDirectories(store.resolve("ab"));
        Files.write(store.resolve("ab/stored.bin"), "stored file".getBytes());
        JobTicket ticket = CommonFunctions.createTicket(null, "checkoutLF", new TicketParam());
        CommonFunctions.addLocation(ticket, TicketCoreTest.fileLocation("store1", store));
        ticket.addRequest(new CheckoutData("store1", "store1", "ab/stored.bin", "stored.bin", "", 11, false));
        return ticket.getExportStr();
    }

    private static CheckinResponse onlyResponse(String receipt) throws Exception {
        // The text is trimmed before parsing because the HTTP answer may carry surrounding
        // whitespace; exactly one response is expected since each ticket holds one request.
        List<Element> responses = new JobReceipt(receipt.trim()).getResponses();
        assertEquals(1, responses.size());
        return new CheckinResponse(responses.get(0));
    }

    @Test
    void checkinLFOverHttpLinksTheStagedFile() throws Exception {
        String ticket = checkinTicket(false);
        // The script writes its first argument to root/owned, so the test can see which path the
        // server passed to it.
        Path script = root.resolve("chown.sh");
        Files.writeString(script, "#!/bin/sh\necho \"$1\" > " + root.resolve("owned") + "\n");
        script.toFile().setExecutable(true);
        HashMap<String, String> form = params("preCheckin", "link", "big.bin");
        form.put("jobTicket", ticket);
        // PCK_OK_LR is the answer when both the test file and the staged file are present.
        assertEquals("PCK_OK_LR", TestServer.postForm(TestServer.fcs("checkinLF"), form).text().trim());

        // The same form and ticket are reused, with only the step changed, for the second call of
        // the check-in.
        form.put("__lffcs__step", "checkin");
        // The property is set only around this one call and cleared in finally, so a failing post
        // cannot leave it set for other tests.
        System.setProperty("ematrix.fcs.chown_script", script.toString());
        TestServer.Answer a;
        try {
            a = TestServer.postForm(TestServer.fcs("checkinLF"), form);
        } finally {
            System.clearProperty("ematrix.fcs.chown_script");
        }
        assertEquals(200, a.status, a.text());
        CheckinResponse r = onlyResponse(a.text());
        assertEquals("big.bin", r.getFileName());
        assertEquals("generic", r.getFormat());
        assertEquals("10", r.getSize());
        Path staged = stage.resolve("in/big.bin");
        // With "link" the stored hash name and the staged file are the same file on disk.
        assertTrue(Files.isSameFile(staged, store.resolve(r.getHashName())));
        assertEquals(staged.toString(), Files.readString(root.resolve("owned")).trim());
        // After a linked check-in the staged file carries the permissions rwxr--r--.
        assertEquals("rwxr--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(staged)));
    }

    @Test
    void checkinLFThroughSendTicketCopiesTheStagedFile() throws Exception {
        String ticket = checkinTicket(true);
        assertEquals("PCK_OK_LR", FcsService.sendTicket("checkinLF", ticket, params("preCheckin", "copy", "big.bin")));

        CheckinResponse r = onlyResponse(FcsService.sendTicket("checkinLF", ticket, params("checkin", "copy", "big.bin")));
        assertEquals("named.bin", r.getFileName());
        assertEquals("text", r.getFormat());
        assertEquals("10", r.getSize());
        Path stored = store.resolve(r.getHashName());
        // With "copy" the stored file is a distinct file holding the same 10 bytes.
        assertFalse(Files.isSameFile(stage.resolve("in/big.bin"), stored));
        assertEquals("large file", Files.readString(stored));
    }

    @Test
    void preCheckinTellsWhetherTestAndStagedFilesCanBeRead() throws Exception {
        String ticket = checkinTicket(false);
        // the test file of missing.bin is there, the staged file is not
        Files.write(stage.resolve("in/tst_missing.bin"), new byte[0]);
        // tst_missing.bin exists but missing.bin does not, which gives PCK_OK_LNR rather than
        // PCK_OK_LR.
        assertEquals("PCK_OK_LNR", FcsService.sendTicket("checkinLF", ticket, params("preCheckin", "link", "missing.bin")));
        Files.delete(stage.resolve("in/tst_big.bin"));
        // Once the test file tst_big.bin is gone, preCheckin answers PCK_KO even though big.bin is
        // still there.
        assertEquals("PCK_KO", FcsService.sendTicket("checkinLF", ticket, params("preCheckin", "link", "big.bin")));
    }

    @Test
    void checkinAnswersKoWhenAStagedFileCannotBeCopied() throws Exception {
        // A staged file that cannot be copied yields the status CK_KO, not an exception.
        assertEquals("CK_KO", FcsService.sendTicket("checkinLF", checkinTicket(false), params("checkin", "copy", "missing.bin")));
    }

    @Test
    void stagedFilesOutsideTheStagingDirectoryAreRefused() throws Exception {
        Path elsewhere = Files.createDirectories(root.resolve("elsewhere"));
        Files.write(elsewhere.resolve("big.bin"), "other file".getBytes());
        Files.write(elsewhere.resolve("tst_big.bin"), new byte[0]);
        HashMap<String, String> in = params("preCheckin", "copy", "big.bin");
        in.put("__lffcs__stageDir_0", elsewhere.toString());
        // The ticket is built inside the lambda; the check of stageDir against the staging base
        // throws FcsException with this message prefix.
        FcsException e = assertThrows(FcsException.class, () -> FcsService.sendTicket("checkinLF", checkinTicket(false), in));
        assertTrue(e.getMessage().startsWith("checkinLF: invalid user param stageDir or stageFilename"), e.getMessage());

        HashMap<String, String> out = params("checkout", "copy", "out.bin");
        out.put("__lffcs__stageDir_0", elsewhere.toString());
        e = assertThrows(FcsException.class, () -> FcsService.sendTicket("checkoutLF", checkoutTicket(), out));
        assertTrue(e.getMessage().startsWith("checkoutLF: invalid user param stageDir or stageFilename"), e.getMessage());
        // The refused checkout writes nothing into the outside directory.
        assertFalse(Files.exists(elsewhere.resolve("out.bin")));
    }

    @Test
    void missingParamsFailWithTheCodesMessages() throws Exception {
        // A form without jobTicket gets status 400 with the named doIt message.
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("checkinLF"), params("preCheckin", "link", "big.bin"));
        assertEquals(400, a.status);
        assertTrue(a.text().contains("checkinLargeFile.doIt: empty ticketStr."), a.text());
        a = TestServer.postForm(TestServer.fcs("checkoutLF"), params("checkout", "link", "big.bin"));
        assertEquals(400, a.status);
        assertTrue(a.text().contains("checkoutLargeFile.doIt: empty ticketStr."), a.text());

        // Each row gives the operation, the parameter removed and the exact message; the message
        // ends in "null" because the parameter is absent.
        String[][] cases = {
            {"checkinLF", "__lffcs__step", "checkinLF: invalid user param ciStep: null"},
            {"checkoutLF", "__lffcs__enoUser", "checkoutLF: invalid user param enoUser: null"},
        };
        for (String[] c : cases) {
            HashMap<String, String> p = params("preCheckin", "link", "big.bin");
            p.remove(c[1]);
            // The ticket text "unused" is never parsed, since the missing parameter is reported
            // first.
            FcsException e = assertThrows(FcsException.class, () -> FcsService.sendTicket(c[0], "unused", p));
            assertEquals(c[2], e.getMessage());
        }
        HashMap<String, String> p = params("checkout", "link", "big.bin");
        // A stageBaseDir that does not exist is reported with its full path in the message.
        p.put("__lffcs__stageBaseDir", root.resolve("none").toString());
        FcsException e = assertThrows(FcsException.class, () -> FcsService.sendTicket("checkoutLF", checkoutTicket(), p));
        assertEquals("checkoutLF: invalid user param stageBaseDir, directory " + root.resolve("none") + " doesn't exist.", e.getMessage());
    }

    @Test
    void checkoutLFOverHttpLinksTheStoredFile() throws Exception {
        HashMap<String, String> form = params("checkout", "link", "out.bin");
        form.put("jobTicket", checkoutTicket());
        TestServer.Answer a = TestServer.postForm(TestServer.fcs("checkoutLF"), form);
        assertEquals(200, a.status, a.text());
        assertEquals("CKO_OK", a.text().trim());
        // A linked checkout leaves the staged out.bin as the same file as the stored one.
        assertTrue(Files.isSameFile(store.resolve("ab/stored.bin"), stage.resolve("in/out.bin")));
    }

    @Test
    void checkoutLFThroughSendTicketCopiesTheStoredFile() throws Exception {
        assertEquals("CKO_OK", FcsService.sendTicket("checkoutLF", checkoutTicket(), params("checkout", "copy", "out.bin")));
        Path staged = stage.resolve("in/out.bin");
        assertFalse(Files.isSameFile(store.resolve("ab/stored.bin"), staged));
        assertEquals("stored file", Files.readString(staged));
    }

    @Test
    void checkoutLFAnswersKoWhenTheStoredFileIsMissing() throws Exception {
        String ticket = checkoutTicket();
        Files.delete(store.resolve("ab/stored.bin"));
        // The stored file is deleted after the ticket is built, so the checkout answers CKO_KO and
        // creates no staged file.
        assertEquals("CKO_KO", FcsService.sendTicket("checkoutLF", ticket, params("checkout", "link", "out.bin")));
        assertFalse(Files.exists(stage.resolve("in/out.bin")));
    }
}
