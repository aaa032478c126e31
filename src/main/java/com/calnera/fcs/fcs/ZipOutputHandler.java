/*
 * Streams checked-out items into a single zip response. The first call to next sets the response
 * headers, picks the encoding for entry names and opens an MxZipOutputStream on the servlet
 * output. Each call writes one deflated entry, named by the item's path and logical name, from the
 * item's input stream. A bad database checksum fails the entry unless the item allows warnings
 * only, and finish closes the zip.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.client.fcs.http.FcsBadDBChecksumException;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;
import com.calnera.fcs.common.TransportUtil;
import com.calnera.servlet.ServletUtil;
import com.calnera.util.MxZipEntry;
import com.calnera.util.MxZipOutputStream;

import java.io.IOException;
import java.util.zip.ZipEntry;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZipOutputHandler extends OutputStreamHandler {
	MxZipOutputStream zipStream;
	/**
	 * Set on the first next call from a request header; when true, entry names are written as
	 * Mime64 of their UTF-8 bytes.
	 */
	boolean _encodeFileNames = false;
	/**
	 * Defaults to false so MX_ZIPSTREAM_ENABLE_UTF8 can be set as a
	 * system property.
	 */
	private static boolean utf8On = false;
	/**
	 * Static, so the MX_ZIPSTREAM_ENABLE_UTF8 lookup happens once for all instances, on the first
	 * next call.
	 */
	private static boolean utf8Read = false;

	public ZipOutputHandler(HttpServletRequest req, HttpServletResponse resp,
			boolean multiFile, FcsContext ctx, boolean attachment) {
		super(req, resp,multiFile, ctx, attachment);
	}

	public void next(FcsContext ctx, String logicalName) throws FcsException,
			IOException {
		if (!utf8Read) {
			utf8Read = true;
			utf8On = Resources.get("MX_ZIPSTREAM_ENABLE_UTF8", false);
		}
		Item item = ctx.getCurrentItem();
		
		// A null zipStream marks the first entry, so headers and stream setup happen once per
		// handler.
		if (zipStream == null) {
			String encoding = "UTF8";
				
			/*
			 * Look at the zipencoding flag and do the right
			 * thing
			 */
			
			// Only if it exists and set on
			_encodeFileNames = "true".equalsIgnoreCase(_req.getHeader("__fcs_zip_encode_filenames__"));
			if (!_encodeFileNames) {
				// Pick a legacy encoding from the client language
				String lang = _req.getHeader("Accept-Language");
				if (lang != null) {
					// indexOf == 0 tests the start of the header; "zh-cn" is checked in lower case
					// before the plain "zh", so "zh-CN" gives MS936 and "zh-TW" gives MS950.
					if (lang.indexOf("ja") == 0) { // 0 means starts with
						encoding = "MS932";
					} else if (lang.toLowerCase().indexOf("zh-cn") == 0) {
						encoding = "MS936";
					} else if (lang.indexOf("zh") == 0) {
						encoding = "MS950";
					} else if (lang.indexOf("ko") == 0) {
						encoding = "MS949";
					}
				}
			}
			String zipFileName = getZipFileName(ctx.getTicket(), logicalName, _multiFile);
			_resp.setHeader("Content-Disposition",
					(_attachment ? "attachment" : "inline") + "; filename=\""
					+ ServletUtil.encodeFileName(_req, zipFileName) + "\"");
			_resp.setContentType(getMimeType(zipFileName) + "; name=\"" + zipFileName + "\"");
			_resp.setHeader("__fcs_server_zip__", "true");
			zipStream = new MxZipOutputStream(getOut());
			zipStream.setEncoding(encoding);
		}

		String path = item.getPath();
		String fileName = logicalName;
		// Path "docs" and name "a.txt" give the entry "docs/a.txt"; fileName keeps the bare name
		// for error messages.
		if (path != null && !"".equals(path)) {
			logicalName = path + "/" + logicalName;
		}
		if (_encodeFileNames) {
			logicalName = Mime64.encode(logicalName.getBytes("UTF8"));
		}
		

		MxZipEntry zip = new MxZipEntry(logicalName);
		zip.setSize(item.getMaxSize());
		zip.setMethod(ZipEntry.DEFLATED);
		// Octal 0100644 marks a regular file with rw-r--r-- permissions.
		zip.setUnixMode(0100644); // regular file, rw-r--r--
		zipStream.putNextEntry(zip);
		
		try {
			TransportUtil.transport(item.getInputStream(), zipStream);
		} catch (FcsBadDBChecksumException fcsExcpt) {
			// For a warn-only item the mismatch is only logged, and the entry is still closed
			// below.
			if (!item.isDBChecksumWarnOnly()) {
				throw new FcsException("Error in the checkout of " + fileName, fcsExcpt);
			}
			Logger.log(fcsExcpt.getMessage() + " for file " + fileName, Logger.WARN);
		}
		zipStream.closeEntry();
	}

	public void finish() throws IOException {
		// Closes the zip stream opened by the first next call.
		zipStream.close();
	}
}
