/*
 * Answers an HTTP media request whose parameters arrive as one encrypted, compressed, serialized
 * argument, then streams the file through FcsService.checkoutMedia. doIt first applies the
 * conditional headers, which can end the request with 304 before anything is decoded. It then
 * decodes the argument into MediaRequestData, builds a one-file checkout ticket, rejects expired
 * URLs and parses an optional single byte range. Next it sets the length, range, caching and date
 * headers before the checkout writes the body. MediaServletOutputSource sets the content type and
 * opens the servlet stream only once, on the first file name it sees.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.Mime64;
import com.calnera.client.fcs.OutputStreamSource;
import com.calnera.fcs.backend.CommonFunctions;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Kiosk;
import com.calnera.fcs.common.MediaRequestData;
import com.calnera.fcs.common.Resources;
import com.calnera.jdl.bosLocationSt;
import com.calnera.servlet.ServletUtil;
import com.calnera.util.MxXMLUtils;
import com.calnera.util.Security;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.db.TicketParam;

/**
 * Serves media requests, with support for byte ranges and cache headers.
 */
public class Media implements Dispatche {
	
	/**
	 * Cache lifetime of media responses.
	 */
	private static final int MEDIA_EXPIRATION_INTERVAL = (60*60*24);    // This value in Seconds.
	/**
	 * A fixed entity tag sent with full responses and compared against If-None-Match and If-Range.
	 * Every file shares this one value.
	 */
	public static final String MATRIX_ETAG = "MATRIX_ETAG";
	public static final class MediaServletOutputSource implements OutputStreamSource {
		private final HttpServletResponse _response;
		private final HttpServletRequest _request;
		private ServletOutputStream _out;
		public MediaServletOutputSource(final HttpServletResponse response, final HttpServletRequest request) throws IOException {
			this._response=response;
			this._request = request;
		}
		/**
		 * Content type and disposition headers are set only on the first call, before the response
		 * stream is taken. Later calls return the same stream and ignore their file name and zip
		 * flag.
		 */
		public OutputStream getNextOutputStream(final String fileName,boolean isZip) throws IOException {
			if(_out == null) {
				_response.setContentType(Resources.getMimeType(fileName));
				_out= _response.getOutputStream();    
				if (Resources.isContentDispositionEnabledForImages()) {
					_response.setHeader("Content-Disposition","inline; filename=" + ServletUtil.encodeFileName(_request, fileName));
				}			    
			}
			return _out;
		}    	
	}
	
	/**
	 * Returns null on every path, because the body is written straight to the response. An
	 * FcsException is rethrown with its HTTP status; anything else is wrapped so callers see a
	 * single exception type.
	 */
	public JobReceipt doIt(final FcsServlet mainServlet, final String action, final FcsContext currContext, final HttpServletRequest request, final HttpServletResponse response)
	throws FcsException 
		{
			try {
				final String ifNoneMatch    = request.getHeader("If-None-Match");
				final String ifRange 		= request.getHeader("If-Range");
				final String ifModifiedSince= request.getHeader("If-Modified-Since");
				String range 				= request.getHeader("Range");						
				boolean isZip				= "true".equals(request.getHeader("__fcs_server_zip__"));
				boolean isNetworkChkCksum	= "true".equals(request.getHeader("networkcheckoutchecksum"));				
				// If-Modified-Since is always answered as not modified, freshness is controlled by the cache time
				if ( ifModifiedSince != null && !"".equals(ifModifiedSince)) {
					response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
					return null;
				}
				// A matching tag gives 304 only for a full request. A ranged request with the same
				// tag goes on to be served.
				if(ifNoneMatch != null && MATRIX_ETAG.equals(ifNoneMatch)) {
					if(range == null || "".equals(range)) {
						response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
						return null;
					}
				}
				// An If-Range that differs from the fixed tag drops the range, so the whole file
				// is sent instead of a part.
				if(null != ifRange && !MATRIX_ETAG.equals(ifRange)) {
					range = null;
				}
				response.setHeader("Accept-Ranges", "bytes"); // signify we support ranges regardless.
								
				// decrypt parameters
				final String eparam = request.getParameter("arg");
				// The argument is Mime64-decoded, decrypted, inflated and read back as a
				// serialized ArrayList, in that order. A failure at any step becomes an
				// FcsException through the outer catch.
				final byte[] eparamBytes = Mime64.decode(eparam);
				final byte[] compressedXML = Security.deCrypt(eparamBytes);
				final byte[] uncompressedXML = MxXMLUtils.inflateToByteArray(compressedXML);
				final ByteArrayInputStream bais = new ByteArrayInputStream(uncompressedXML);
				final ObjectInputStream ois = new ObjectInputStream(bais);
				final ArrayList tempArray = (ArrayList) ois.readObject();
				final MediaRequestData mediaData = new MediaRequestData(tempArray);
				final bosLocationSt locationInfo= mediaData.getLocationInfo();
				// create ticket
				final JobTicket ticket=CommonFunctions.createTicket(null,
																	 "media",
																	 new TicketParam(mediaData.getContextConnect()));
				final CheckoutData checkoutData = new CheckoutData(locationInfo.locationName, //location name
																	locationInfo.storeName,		//store name
																	mediaData.getHashName(),		//hashname
																	mediaData.getFileName(),	//filename
																	"",
																	mediaData.getSize().longValue(),
																	false);
				ticket.addRequest(checkoutData);
				CommonFunctions.addLocation(ticket, locationInfo);
				
				currContext.setTicket(ticket);
				
				// reject expired urls
				if (Kiosk.isExpired(currContext, mediaData.getTimeStamp(), mediaData.getExpiration(), mediaData.getIsTimeStampMLC())) {
					// expired
					throw new FcsException("the url has expired.", HttpServletResponse.SC_NOT_FOUND); 
				}
				
				// The ticket time stamp becomes the URL time stamp plus its expiration, less the
				// maximum ticket age times 1000. For example, time stamp T, expiration 600000 and
				// maximum age 300 give T + 300000.
				ticket.setTimeStamp(mediaData.getTimeStamp().longValue() + (mediaData.getExpiration().longValue() - (Resources.getMaxTicketAge() * 1000)));
				
				// add headers as necessary
				long rangeStart = -1;
				long rangeEnd = -1;
				int index;
				String rangeNumber;
				if(null != range && !"".equals(range)) {
					try {
						// This unsatisfiable-range form stays if parsing or validation fails
						// below; a valid range overwrites it.
						response.setHeader("Content-Range", "bytes */"+mediaData.getSize());
						// Only the first range is read. For "bytes=100-199" the start is 100 and
						// the end is 199; for "bytes=100-" the end becomes size - 1. A suffix form
						// such as "bytes=-500" gives an empty start, so parseLong fails and the
						// 416 path is taken.
						index = range.indexOf('=') + 1;
						rangeNumber = range.substring(index, range.indexOf('-', index));
						rangeStart = Long.parseLong(rangeNumber);
						if(range.indexOf('-', index) != (range.length()-1)) {
							rangeNumber = range.substring(range.indexOf('-', index)+1);
							rangeEnd = Long.parseLong(rangeNumber);
						} else {
							rangeEnd = mediaData.getSize().longValue()-1;
						}
						
						// zip cannot serve ranges larger than 4G unless zip64 is enabled
						if (!Resources.get("ematrix.fcs.zip64.format", false)) {
							// When zip64 is not enabled, a range longer than 4294967295 bytes
							// turns zip off, so that range is served unzipped.
							if ((rangeEnd - rangeStart +1) > 4294967295L) {
								isZip = false;
							}
						}
						
						// A valid range keeps 0 <= start <= end < size. For a 1000-byte file,
						// 0-999 passes and 0-1000 is refused with 416.
						if(rangeStart < 0 || rangeStart > rangeEnd || rangeEnd >= mediaData.getSize().longValue())
						{
							throw new FcsException("the server cannot serve the requested byte range: " + range, HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
						}
						response.setHeader("Content-Range", "bytes "+rangeStart+"-"+rangeEnd+"/"+mediaData.getSize());
						
						// Content length is set only when neither zip nor network checksum is on
						// and the range length fits an int.
						if (!isZip && !isNetworkChkCksum &&
							((rangeEnd-rangeStart+1) <= Integer.MAX_VALUE) ) 
						{
							response.setContentLength((int)(rangeEnd-rangeStart+1));
						}
						response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
					} catch (NumberFormatException e) {
						throw new FcsException("the server cannot serve the requested byte range: " + range, HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					} catch (IndexOutOfBoundsException e) {
						throw new FcsException("the server cannot serve the requested byte range: " + range, HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					}
				} else {
					if (!isZip && !isNetworkChkCksum && mediaData.getSize().longValue() <= Integer.MAX_VALUE) {
						response.setContentLength(mediaData.getSize().intValue());   
					}
					// The ETag is sent only on full responses, never on partial ones.
					response.setHeader("ETag", MATRIX_ETAG);
				}
				response.setHeader("Cache-Control", "max-age="+MEDIA_EXPIRATION_INTERVAL+", s-maxage=0");
				
				// With the rfc822 setting on, which is the default, setDateHeader formats the
				// date. Turning it off writes Date.toString() instead.
				if(!Resources.get("ematrix.fcs.rfc822_date_format", true)) {
					response.setHeader("Last-Modified", new Date().toString());				
				} else {
					response.setDateHeader("Last-Modified", System.currentTimeMillis());
				}
				
				
				// Zip and network checksum are exclusive here. When zip is on, the checksum flag
				// is neither set on the ticket nor echoed in a header.
				if (isZip) {
					ticket.setStreamHandlerType("zip");
					response.addHeader("__fcs_server_zip__","true");
				}
				else if (isNetworkChkCksum)
				{
				    ticket.addCKSumCHK(true);
				    response.addHeader("networkcheckoutchecksum","true");  
				}
			
				// do checkout	
				FcsService.checkoutMedia(currContext,
											  ticket.getExportStr(),
											  new MediaServletOutputSource(response,request),
											  rangeStart,
											  rangeEnd );	
			} catch (FcsException e) {
				throw e;
			} catch (Exception e) {
				throw new FcsException(e);
			}
			return null;
		}
}
