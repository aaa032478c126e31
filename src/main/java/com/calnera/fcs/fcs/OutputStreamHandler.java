/*
 * Chooses and supports the stream writer used to send checked-out files back in an HTTP response.
 * getHandler picks a ZipOutputHandler or an HttpOutputHandler based on the ticket's stream handler
 * type, the zip64 setting and whether the caller sent a parseable fcsversion header. Subclasses
 * then take one next call per file and a closing finish call. The base class buffers the response
 * stream lazily, derives the MIME type and attachment flag, and builds the name of a zip download.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcs.FcsVersion;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class OutputStreamHandler {

		protected boolean _multiFile;
		protected boolean _attachment;
		protected HttpServletResponse _resp;
		protected HttpServletRequest _req;
		protected BufferedOutputStream _out = null;
		private static final HashMap<String,Class<? extends OutputStreamHandler>> handlerTypes = new HashMap<String,Class<? extends OutputStreamHandler>>();
	
		/**
		 * The precomputed hashes let getHandler rule out most type strings with an int comparison
		 * before calling equals.
		 */
		private static final int _zipStreamStrHash="zip".hashCode();
		private static final int _R2011StreamStrHash="2011zip".hashCode();

		static {
			handlerTypes.put("http",HttpOutputHandler.class );
			handlerTypes.put("zip",ZipOutputHandler.class);
		}

		
		/**
		 * Sets the total byte and file count headers from the ticket, so a ticket must already be
		 * on the context.
		 */
		protected OutputStreamHandler(final HttpServletRequest request, final HttpServletResponse response, final boolean multiFile, final FcsContext context,boolean attachment) {
			this._req=request;
			this._resp=response;
			this._multiFile=multiFile;
			this._attachment=attachment;
			this._resp.setHeader("__total_bytes__",context.getTicket().getTotalTransferBytes());
			this._resp.setHeader("__file_count__",context.getTicket().getFileCount()+"");
		}
		public static OutputStreamHandler getHandler(final FcsContext currContext,final HttpServletRequest request, final HttpServletResponse response, final boolean multiFile,boolean attachment, boolean networkChecksum){			
			String sHandlerType=currContext.getTicket().getStreamHandlerType();
			try {
				// When zip64 is off, any checkout request above 0xFFFFFFFF bytes clears the type,
				// forcing the plain HTTP handler. An error during this scan is only logged and
				// leaves the type as it was.
				if(false==Resources.get("ematrix.fcs.zip64.format",false)) {
					for (final CheckoutData checkoutdata : currContext.getTicket().getCheckoutRequests()){
						//In case of ematrix.fcs.zip64.format==false; can't use zip streamHandler for more than 4Go
						if (checkoutdata.getFileSize()> 0xFFFFFFFFl) {
							sHandlerType=null;
						}
					}
				}
			}catch (Throwable t) {
				Logger.log(currContext,"OutputStreamHandler::getHandler: Throwable exception: "+t.getMessage());
			}
			
			response.setHeader("__total_bytes__",currContext.getTicket().getTotalTransferBytes());
			response.setHeader("__file_count__",currContext.getTicket().getFileCount()+"");	
			
			// An fcsversion header that fails to parse is treated as absent.
			final String fcsVersionHeader=request.getHeader("fcsversion"); 
			FcsVersion fcsVersion=null;
			if(null!=fcsVersionHeader){
				try{
					fcsVersion=new FcsVersion(fcsVersionHeader);
				}catch(Exception e){fcsVersion=null;}
			}
			
			if (null != sHandlerType && sHandlerType.trim().length()!=0) {
				if(_zipStreamStrHash==sHandlerType.hashCode() && "zip".equals(sHandlerType)){
					Logger.log(currContext,"zip streamHandler requested OK");
					return new ZipOutputHandler(request,response,multiFile,currContext,attachment); 
				} else if(_R2011StreamStrHash==sHandlerType.hashCode() && "2011zip".equals(sHandlerType)){
					if(null!=fcsVersion){
						Logger.log(currContext,"R2011zip StreamHandler requested by "+fcsVersionHeader+" FCS");
						return new ZipOutputHandler(request,response,multiFile,currContext,attachment);
					}
					Logger.log(currContext,"R2011zip StreamHandler requested by a pre 2011 FCS Server!");
					return new HttpOutputHandler(request,response,multiFile,currContext,attachment,networkChecksum);
				}
				Logger.log(currContext,"StreamHandler type <"+sHandlerType+"> managed as default type");
				return new HttpOutputHandler(request,response,multiFile,currContext,attachment,networkChecksum);
			}
			return new HttpOutputHandler(request,response,multiFile,currContext,attachment,networkChecksum);
		}

		/**
		 * The buffered wrapper is created on first use and reused for every later write.
		 */
		protected OutputStream getOut() throws IOException {
			if(_out == null){
				_out= new BufferedOutputStream(_resp.getOutputStream());
			}
			return _out;
		}
		
		public abstract void next(FcsContext ctx, final String fileName) throws IOException, Exception;
		public abstract void finish() throws IOException;
		
		/**
		 * A forced attachment or an unknown type yields application/octet-stream. Any octet-stream
		 * result, however obtained, also switches this handler to attachment mode for later files.
		 */
		protected String getMimeType(String fileName) {
		    String mimeType = Resources.getMimeType(fileName);
		    if(_attachment || (Resources.isNull(mimeType)))
			mimeType="application/octet-stream";		// binary
			if(mimeType.equalsIgnoreCase("application/octet-stream")) {
			_attachment = true;
		    }
		    return mimeType;
		}

			/**
			 * A non-empty output name from the ticket is returned unchanged. Otherwise the default
			 * name, or "mx" plus the current milliseconds when append is set, gets .zip, cutting
			 * at the first dot past position 0. For example, "report.v2.pdf" becomes "report.zip",
			 * while ".cfg" becomes ".cfg.zip".
			 */
			public static String getZipFileName(JobTicket ticket, String defaultName, boolean append){
				String zipFileName = ticket.getOutputFileName();
				if(zipFileName == null || zipFileName.equals("")) {
					if (!append) {
						zipFileName = defaultName;
					} else {
						zipFileName = "mx"+(new Date()).getTime();
					}
					if (zipFileName.endsWith(".zip")==false) {
						int pointIndex = zipFileName.indexOf(".");
						if (pointIndex>0) {
							zipFileName = zipFileName.substring(0,pointIndex);
						}
						zipFileName += ".zip";
					}
				}
				return zipFileName;
			}
		
}
