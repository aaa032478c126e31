/*
 * Checks a location's stream filter by checking a file in and out directly through FcsService,
 * without HTTP. XorFilter is named as the location's filter class. It reads its key from the
 * location's filter parameters in init and wraps the check-in output and check-out input streams.
 * The stored file must hold the filtered bytes, and the check-out must give back the original,
 * because XOR with one key undoes itself.
 */
package com.calnera.fcs.fcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.jdom2.Element;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.jdl.bosLocationSt;

import matrix.db.TicketParam;

/** A location's filterImplClass: the stored bytes are the filter's output, a check-out gives the original. */
class StreamFilterTest {
    @TempDir
    Path store;

    /** XORs every byte with the key given in its filterParams. */
    public static class XorFilter implements FCSStreamFilter {
        /**
         * Zero until init runs, so streams made before init would pass bytes unchanged.
         */
        private int key;

        public void init(Location info, Element params) {
            // getChildText gives null for a missing key element, and parseInt then throws
            // NumberFormatException.
            key = Integer.parseInt(params.getChildText("key"));
        }

        public OutputStream getCheckinStream(FcsContext ctx, Location info, OutputStream out) {
            return new FilterOutputStream(out) {
                @Override
                public void write(int b) throws IOException {
                    // FilterOutputStream writes arrays one byte at a time through this method, so
                    // overriding it alone filters every byte. Only the low eight bits of the
                    // result reach the file.
                    out.write(b ^ key);
                }
            };
        }

        public InputStream getCheckoutStream(FcsContext ctx, Location info, InputStream in) {
            return new FilterInputStream(in) {
                @Override
                public int read() throws IOException {
                    int b = in.read();
                    // A negative value means end of stream and passes through. The mask keeps
                    // other results in 0 to 255, as read requires.
                    return b < 0 ? b : (b ^ key) & 0xff;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = in.read(b, off, len);
                    // At end of stream n is -1 and the loop does nothing, so -1 is returned
                    // unchanged.
                    for (int i = off; i < off + n; i++) {
                        b[i] ^= key;
                    }
                    return n;
                }
            };
        }
    }

    @Test
    void filteredLocationStoresTheFilterOutputAndChecksOutTheOriginal() throws Exception {
        byte[] content = "plain text".getBytes(StandardCharsets.UTF_8);
        bosLocationSt loc = TicketCoreTest.fileLocation("filtered", store);
        loc.filterImplClass = XorFilter.class.getName();
        // This key, 85, reaches init through the filterParams element.
        loc.externalParams = "<params><filterParams><key>85</key></filterParams></params>";

        JobTicket checkin = CommonFunctions.createTicket(null, "checkin", new TicketParam());
        CommonFunctions.addLocation(checkin, loc);
        checkin.addRequest(new CheckinData("filtered", "filtered", ""));
        String receipt = FcsService.checkin(checkin.getExportStr(), Streams.source("p.txt", content));
        String hash = new CheckinResponse(new JobReceipt(receipt).getResponses().get(0)).getHashName();

        // The expected stored bytes are the content XORed with the same key, byte by byte.
        byte[] expected = content.clone();
        for (int i = 0; i < expected.length; i++) {
            expected[i] ^= 85;
        }
        assertArrayEquals(expected, Files.readAllBytes(store.resolve(hash)));

        JobTicket checkout = CommonFunctions.createTicket(null, "checkout", new TicketParam());
        CommonFunctions.addLocation(checkout, loc);
        checkout.addRequest(new CheckoutData("filtered", "filtered", hash, "p.txt", "", content.length, false));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The sink returns the same buffer for any name and zip flag. A single source arrives
        // unzipped as the original text.
        FcsService.checkout(checkout.getExportStr(), (name, zip) -> out);
        assertArrayEquals(content, out.toByteArray());
    }
}
