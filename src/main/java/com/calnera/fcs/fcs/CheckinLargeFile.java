/*
 * Handles large-file checkin in two client-driven steps, selected by the "__lffcs__step" extra
 * user parameter. "preCheckin" confirms that every staged file and its test-file twin can be found
 * and read, then reports a PCK_ code. "checkin" copies or links each staged file into its store
 * location and builds a JobReceipt. doIt and checkinLFInternal read the step and build a
 * JobTicketXLife only for "checkin"; every path ends in the static checkinLF. Files are described
 * by numbered parameters such as "__lffcs__stageDir_0", and are matched by position to the
 * ticket's checkin requests. A failure or precheck answer is printed to the response when there is
 * one and is always stored as "__lffcs__SENDTICKET_RESPONSE" in the context.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.client.FcsLFFileInfo;
import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsUnixFSTk;
import com.calnera.client.fcslargefile.common.FcsWinFSTk;
import com.calnera.fcs.common.CheckinData;
import com.calnera.fcs.common.CheckinResponse;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.InternalDispatche;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.util.StringUtils;

public class CheckinLargeFile 
	implements Dispatche, InternalDispatche {


	public
		CheckinLargeFile () {
	}

	/**
	 * Servlet entry point. Once the user parameters have been copied into the context, the step
	 * decides the route: "checkin" goes through a JobTicketXLife built from the "jobTicket"
	 * parameter, and every other step goes straight to internalDoIt with a null ticket.
	 */
	@Override
	public JobReceipt
		doIt(    FcsServlet servlet,
				 String action,
				 FcsContext context,
				 HttpServletRequest request,
				 HttpServletResponse response)
		throws FcsException 

	{

		JobReceipt receipt = null;
		String checkinStep = null;

		//check for user parameters
		Enumeration paramNameList = request.getParameterNames();
        // Each value of a multi-valued parameter is added separately, so a parameter sent twice
        // becomes two user params with the same name.
        while ( paramNameList.hasMoreElements()) {
        	String paramName = (String) paramNameList.nextElement();
        	// Parameters with the "__fcs__" prefix are skipped, so they never reach the context as
        	// user params.
        	if( paramName.startsWith( "__fcs__" ) )
        		continue;
        	
        	String[] params = request.getParameterValues(paramName);
        	for (int i = 0; i < params.length; i++) {
           	   context.addUserParam(paramName, params[i] );
            }
        }
        
    	//Extra __lffcs__ user params from client
		ArrayList userParamList = context.getExtraUserParams();
		// The extra "__lffcs__" params are required, because the step and all staging data come
		// from them. An empty list passes this check, leaves the step null and leads to
		// internalDoIt.
		if( null == userParamList ){
        	throw new FcsException ("checkinLargeFile.doIt: empty userParamList.");
		}

		String ticketStr = FcsServlet.getParam(request, 
				"jobTicket", null);
        if( null == ticketStr || ticketStr.length() <= 0) {
        	throw new FcsException ("checkinLargeFile.doIt: empty ticketStr.");
        }
        
		// When the step appears more than once, the last occurrence wins.
		for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);
			
			if( "__lffcs__step".equals(userParam.getName() ) ){
				checkinStep = userParam.getValue();
				//to remove carriage return, line feed
				checkinStep = StringUtils.replaceAll(checkinStep, "\r\n|\r|\n", "");
			}
		}				

        if( "checkin".equals( checkinStep ) ){
            // real checkin
        	JobTicketXLife ticket = new JobTicketXLife( ticketStr, context );
            // Hands itself to the ticket's doIt together with the servlet objects.
            receipt = ticket.doIt( this, servlet, action, context, 
            	request, response );

        } else {
        	receipt = this.internalDoIt(
        			null, servlet, action, context, request, response);
        }    	
		
		return receipt;
	}


	/**
	 * Forwards to checkinLF with the given ticket, which is null on the non-checkin path of doIt.
	 * The servlet and action arguments are not passed on.
	 */
	@Override
	public JobReceipt
		internalDoIt( 
		JobTicket ticket, FcsServlet servlet, String action, FcsContext fcsContext,
		HttpServletRequest request, HttpServletResponse response)
		throws FcsException

	{		

		return checkinLF (
				ticket,
				fcsContext,
				request,
				response
		);
	}

	/**
	 * Variant with no request or response. Results reach the caller only through the receipt and
	 * the "__lffcs__SENDTICKET_RESPONSE" user param.
	 */
	public static JobReceipt
	checkinLFInternal(
		FcsContext context,
		String ciTicketRef
	)
	throws FcsException {

		JobTicket ticket = null;
		
		JobReceipt receipt = null;
		
		String step = null;
	   	
		ArrayList userParamList = context.getExtraUserParams();
		
		for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);
			
			if( "__lffcs__step".equals(userParam.getName() ) ){
				step = userParam.getValue();
				//to remove carriage return, line feed
				step = StringUtils.replaceAll(step, "\r\n|\r|\n", "");
			}		
		}
		
		// Both branches call checkinLF, and the only difference is whether a ticket is built. Any
		// other step passes a null ticket, which is fine for preCheckin because that step never
		// reads the ticket.
		if( "checkin".equals( step ) ){
			ticket = new JobTicketXLife( ciTicketRef, context );					
			receipt = checkinLF(
					ticket,
					context,
					null,
					null
				);

		}
		else {
			receipt = checkinLF (
						ticket,
						context,
						null,
						null
				);
		}
			
		return receipt;	
   }

	/**
	 *
	 * This method handles the following checkin steps
	 *
	 *   preCheckin - checks that the test file of each staged file exists and can be read, and writes
	 *                PCK_OK_LR, PCK_OK_LNR or PCK_KO to the response and into the context.
	 *
	 *   checkin - copies or links each staged file into its store location and returns a JobReceipt
	 *             holding a CheckinResponse for each file of the ticket.
	 *
	 **/ 
	public static JobReceipt
		checkinLF( JobTicket ticket,
				   FcsContext fcsContext,
				   HttpServletRequest request,
				   HttpServletResponse response)
		throws FcsException
	{
		JobReceipt receipt = null;
		
	   	// Becomes false on the first failure. It also keeps CK_KO from being appended more than
	   	// once.
	   	boolean success = true;
	   
	   	String checkinStep = null;
		
		String stageBaseDir = null;
		
		String stageDir = null;
		
		String stageFilename = null;
		
		String stageOriginalFilename = null;
		
		String stageFileFormat = null;
		
		String logicalFileName = null;
		
		String logicalFileFormat = null;
		
		String enoUser = null;
		
		String tstFileprefix = null;
	   	
	   	int stageFileNumber = 0;
	   	
	   	Vector stageFileInfoVector = new Vector();
	    
		//Unix or Windows file system toolkit
		FcsFSTk fcsFSTk = null;
		
		// Starts true and is cleared when a staged file is missing, unreadable or cannot be
		// opened. It picks PCK_OK_LNR over PCK_OK_LR, but it never causes PCK_KO.
		boolean preCheckSucceed = true;
	   	
		StringBuffer result = new StringBuffer("");

		Logger.log(fcsContext, "CheckinLargeFile::checkinLF: entering");

		// The toolkit is chosen from the path separator: "/" selects the Unix toolkit and anything
		// else selects the Windows toolkit.
		if (null == fcsFSTk) {
			if (File.separator.equals("/")) {
				fcsFSTk = new FcsUnixFSTk();
			} else {
				fcsFSTk = new FcsWinFSTk();
			}
		}
		
		//checkin type, e.g. "link"
		String ciType = null;

		//for getting the CHOWN script path
		String chownScriptPath = Resources.get("ematrix.fcs.chown_script", null);
		// An unset script is only logged. The value, possibly null, is still passed to
		// takeOwnership later on.
		if (chownScriptPath == null || 0 == chownScriptPath.length()) {
			Logger.log(fcsContext, "CheckinLargeFile::checkinLF: chown script not set");
		} else {
			Logger.log(fcsContext, "CheckinLargeFile::checkinLF: chown script: " + chownScriptPath);
		}
			
		//fcsContext cannot be null
		if( null == fcsContext ){
			throw new FcsException ("checkinLF: invalid arg fcsContext: " + fcsContext);
		}
					
    	//Extra __lffcs__ user params from client
		ArrayList userParamList = fcsContext.getExtraUserParams();
		if( null == userParamList ){
        	throw new FcsException ("checkinLF: empty userParamList.");
		}
		
		// First pass over the extra params collects the values shared by all files. CR and LF
		// characters are stripped from each one, and a repeated name keeps its last value.
		for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);
			
			if( "__lffcs__step".equals(userParam.getName() ) ){
				checkinStep = userParam.getValue();
				//to remove carriage return, line feed
				checkinStep = StringUtils.replaceAll(checkinStep, "\r\n|\r|\n", "");
			} else if( "__lffcs__stageBaseDir".equals(userParam.getName() ) ){
				stageBaseDir = userParam.getValue();
				//to remove carriage return, line feed
				stageBaseDir = StringUtils.replaceAll(
						stageBaseDir,
						"\r\n|\r|\n",
						""
						);
			} else if( "__lffcs__enoUser".equals(userParam.getName() ) ){
				enoUser = userParam.getValue();
				//to remove carriage return, line feed
				enoUser = StringUtils.replaceAll(enoUser, "\r\n|\r|\n", "");
			} else if( "__lffcs__ciType".equals(userParam.getName() ) ){
				ciType = userParam.getValue();
				//to remove carriage return, line feed
				ciType = StringUtils.replaceAll(ciType, "\r\n|\r|\n", "");
			} else if( "__lffcs__tstFileprefix".equals(userParam.getName() ) ){
				 tstFileprefix = userParam.getValue();
				//to remove carriage return, line feed
				tstFileprefix = StringUtils.replaceAll( tstFileprefix, "\r\n|\r|\n", "");
			} else if( "__lffcs__stageFileNumber".equals(userParam.getName() ) ){
				// A non-numeric value throws NumberFormatException out of checkinLF. When the
				// param is absent, the count stays 0 and no staged files are read.
				stageFileNumber = Integer.parseInt(StringUtils.replaceAll(userParam.getValue(),
						"\r\n|\r|\n", "") );
			}		
		}

		// Collects the suffixed params for each index from 0 to stageFileNumber-1. For example,
		// with stageFileNumber 2, the names "__lffcs__stageDir_0" and "__lffcs__stageDir_1" are
		// looked up.
		for (int fileNumber = 0; fileNumber < stageFileNumber; fileNumber ++) {
			// The fields are reset so that a value left over from the previous index cannot fill
			// in a missing param for this one.
			stageDir = null;
			stageFilename = null;
			stageOriginalFilename = null;
			stageFileFormat = null;
			logicalFileName = null;
			logicalFileFormat = null;
			
			for (int i = 0; i < userParamList.size(); i++) {
				FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);
				
			
				if( ("__lffcs__stageDir_" + fileNumber).equals(
						userParam.getName() ) ){
					stageDir = userParam.getValue();
					//to remove carriage return, line feed
					stageDir = StringUtils.replaceAll(
							stageDir,
							"\r\n|\r|\n",
							""
					);
				} else if( ("__lffcs__stageFilename_" + fileNumber).equals(
						userParam.getName() ) ){
					stageFilename = userParam.getValue();
					//to remove carriage return, line feed
					stageFilename = StringUtils.replaceAll(
							stageFilename,
							"\r\n|\r|\n",
							""
					);
				} else if( ("__lffcs__stageOriginalFilename_" + fileNumber).equals(
						userParam.getName() ) ){
					stageOriginalFilename = userParam.getValue();
					//to remove carriage return, line feed
					stageOriginalFilename = StringUtils.replaceAll(
							stageOriginalFilename,
							"\r\n|\r|\n",
							""
					);					
				} else if( ("__lffcs__stageFileFormat_" + fileNumber ).equals(
						userParam.getName() ) ){
					stageFileFormat = userParam.getValue();
					//to remove carriage return, line feed
					stageFileFormat = StringUtils.replaceAll(
							stageFileFormat,
							"\r\n|\r|\n",
							""
					);					
				} else if( ("__lffcs__logicalFilename_" + fileNumber ).equals(
						userParam.getName() ) ){
					logicalFileName = userParam.getValue();
					//to remove carriage return, line feed
					logicalFileName = StringUtils.replaceAll(
							logicalFileName,
							"\r\n|\r|\n",
							""
					);								
				} else if( ("__lffcs__logicalFileFormat_" + fileNumber ).equals(
						userParam.getName() ) ){
					logicalFileFormat = userParam.getValue();
					//to remove carriage return, line feed
					logicalFileFormat = StringUtils.replaceAll(
							logicalFileFormat,
							"\r\n|\r|\n",
							""
					);								
				}				
			}
			
				// An index without both stageDir and stageFilename is skipped. That shifts every
				// later vector position down by one, so vector positions and file numbers can
				// diverge.
				if( !Resources.isNull(stageDir) &&
					 !Resources.isNull(stageFilename)
						) {
					FcsLFFileInfo stageFileInfo =
							new FcsLFFileInfo(
								stageOriginalFilename,
								stageFileFormat,
								logicalFileName
							);
					FcsClientUniqueFile fcsFile =
							new FcsClientUniqueFile( stageBaseDir );
					try {
						// The staged file path is stageDir, the separator and stageFilename,
						// resolved against stageBaseDir. Any failure becomes an FcsException.
						fcsFile.setAll( stageDir + File.separator + stageFilename );
					} catch (Exception e){
						throw new FcsException ("checkinLF: invalid user param stageDir or stageFilename: " + e.getMessage());
					}
					stageFileInfo.setUniqueFile(fcsFile);
					stageFileInfoVector.addElement(stageFileInfo);
				}
		}
		
		// Required params are checked only after the staged-file entries have been built. A
		// missing value therefore fails here even when the loop above succeeded.
		if( null == checkinStep || 0 == checkinStep.length() ){
        	throw new FcsException ("checkinLF: invalid user param ciStep: " + checkinStep);
		}
		if( null == tstFileprefix || 0 == tstFileprefix.length() ){
        	throw new FcsException ("checkinLF: invalid user param tstFilePrefix: " + tstFileprefix);
		}			
		if(  null == stageBaseDir || 0 == stageBaseDir.length() ){
        	throw new FcsException ("checkinLF: invalid user param stageBaseDir: " + stageBaseDir);
		}
		
		//stageBaseDir should exist
		File stageBaseFile = new File(stageBaseDir);
	// The staging base directory must already exist. Only its existence is tested, not whether it
	// is a directory.
	if( !stageBaseFile.exists() ){
			throw new FcsException (
				"checkinLF: invalid user param stageBaseDir, directory " + stageBaseDir + " doesn't exist."
			);			
		}
		if( null == enoUser || 0 == enoUser.length() ){
        	throw new FcsException ("checkinLF: invalid user param enoUser: " + enoUser);
		}

		
		if("preCheckin".equals( checkinStep ) ){
    		try {
    			
    			// Reads the vector by file number. When an index was skipped above, the lookup
    			// goes out of range, and the outer catch turns that into PCK_KO.
    			for (int fileNumber = 0; fileNumber < stageFileNumber; fileNumber ++) {
    				FcsLFFileInfo fcsLFFileInfo =
    						(FcsLFFileInfo)stageFileInfoVector.elementAt(fileNumber);
	    				
	    			// The test file sits in the staged file's directory and is named tstFileprefix
	    			// followed by the staged file name. For example, the prefix "tst_" and the
	    			// file "a.dat" give "<dir>/tst_a.dat".
	    			File testFile =
	    						new File(
	    								fcsLFFileInfo.getUniqueFile().getFullPath()
	    								+ File.separator
	    								+ tstFileprefix
	    								+ fcsLFFileInfo.getUniqueFile().getFileName()
	    				);
	    			
	    			
	    			// A missing or unreadable test file throws FcsException. The catch below turns
	    			// it into PCK_KO instead of letting it propagate.
	    			if( !testFile.exists() ){
	    				throw new FcsException(
	    						"checkinLF: precheckin: fail to find test file: " + 
	    						fcsLFFileInfo.getUniqueFile().getFullPath()
	    							+ File.separator + tstFileprefix
	    							+ fcsLFFileInfo.getUniqueFile().getFileName());
	    			}
	    			if( !testFile.canRead() ){
	    				throw new FcsException(
	    						"checkinLF: precheckin: fail to read test file: " + 
	    						fcsLFFileInfo.getUniqueFile().getFullPath()
	    							+ File.separator + tstFileprefix
	    							+ fcsLFFileInfo.getUniqueFile().getFileName());
	    			}
	    			// The staged file itself is checked three ways: it exists, it is readable, and
	    			// it can actually be opened. Any of these failing only downgrades the result
	    			// to PCK_OK_LNR.
	    			String pathToCheck = fcsLFFileInfo.getUniqueFile().getFullPathWithFile();
	
	    			File toCheck = new File(pathToCheck);
	    			if (!toCheck.exists())
	    				preCheckSucceed = false;
	                if (!toCheck.canRead())
	                	preCheckSucceed = false;
	                // The stream is opened only as a probe and closed straight away. An
	                // IOException from close falls to the outer catch, which gives PCK_KO.
	                FileInputStream fis = null;
	                try {
	                    fis = new FileInputStream(pathToCheck);
	                } catch (Throwable e){
	                	preCheckSucceed = false;
	                } finally {
	                	if (null != fis) 
	                		fis.close();
	                }
    			}
    			if (preCheckSucceed) {
    				result.append("PCK_OK_LR");//Precheck succeeded, and every staged file is readable
    			} else {
    				result.append("PCK_OK_LNR");//Precheck succeeded, however a staged file is not readable
    			}
    		} catch(Exception e){
    			// Any exception in the loop discards the files already checked and answers PCK_KO.
    			result.append("PCK_KO");
    			success = false;
    		} finally {
    			try {
    				//write the precheck result when no receipt was produced
    				if( null == receipt ){
    					if( null != response ){
		    				PrintWriter printWriter = response.getWriter();
		    				printWriter.println( result.toString() );
    					}
    					fcsContext.addUserParam("__lffcs__SENDTICKET_RESPONSE", result.toString());
    				}
    				
    			} catch( Exception e ){
                	throw new FcsException(
                		"checkinLF: Exception when writting response: " + e.getMessage()
                	);
                }
    		}			
		} else if (  "checkin".equals( checkinStep ) ){

	    	Logger.log(fcsContext, "CheckinLargeFile::checkinLF: entering checkin step");

	    	List ckRequests = null;
	    	
	    	HashMap filenameMap = null;
	    	
	        CheckinData checkinData = null;
	        
	    	int fileIdx = 0;

	    	Location location = null;
	    	Protocol protocol = null;
	    	
	    	String remoteStoreUrl = null;
	    	String fileName = null;	
	    	String format = null;
	    	String locationName = null;
	    	String locationPath = null;
	    	String comment = null;
	    	String fullPathWithFile = null;
                        
	    	// A null ticket fails here, so the "checkin" step needs the ticket built by doIt or
	    	// checkinLFInternal.
	    	ckRequests = ticket.getCheckinRequests();
	        receipt = new JobReceipt(ticket, fcsContext);
	        filenameMap = new HashMap();

	            // The k-th checkin request is paired with the k-th staged file by fileIdx. The
	            // client must therefore send the staged files in the same order as the ticket's
	            // requests.
	            for (Iterator iter = ckRequests.iterator(); iter.hasNext();) {

	                checkinData = (CheckinData) iter.next();
	                
	                fileName = checkinData.getFileName();
	                format = checkinData.getFormat();

	                locationName = checkinData.getLocationName();

	            	location = new Location(fcsContext, locationName, false);
	            	locationPath = location.getPath();
	                
	                comment = checkinData.getComment();
	
	                // The store-relative name comes from the protocol of the request's location.
	                // It is joined to the location path further down to form the destination.
	                protocol = Protocol.getProtocol(fcsContext, location);

	                remoteStoreUrl = protocol.create( fileName );
	
	    			// On Windows, forward slashes in the store URL become backslashes so the
	    			// destination path uses one kind of separator.
	    			if( File.separator.equals("\\") ){
	    				remoteStoreUrl =
	    					StringUtils.replaceAll(remoteStoreUrl,"/","\\\\" );
	    			}
	    			
	                // Staging and store locations must not contain each other. For example,
	                // location "/data/store" with stageBaseDir "/data/store/stage" is rejected,
	                // and so is the reverse nesting.
	                if(  locationPath.startsWith(stageBaseDir) ||
	                		stageBaseDir.startsWith(locationPath)
	                		)
	                	throw new FcsException(
		                		"checkinLF: invalid user param stageBaseDir, directory " + stageBaseDir + " is invalid"
	                	);

	    			// A ticket with more requests than staged entries runs past the end of the
	    			// vector. The resulting exception is not caught here.
	    			FcsLFFileInfo stageInfo =
	    				(FcsLFFileInfo)stageFileInfoVector.elementAt(fileIdx);

	    			fullPathWithFile = stageInfo.getUniqueFile().getFullPathWithFile();	    			

	                String destinationFilename = locationPath + File.separator +
						remoteStoreUrl;

	    			// A request with no file name takes the staged logical name. Only requests
	    			// that supply a name are recorded, keyed as format::fileName, for the
	    			// completeness check at the end.
	    			if(  Resources.isNull(fileName) ){
	    				fileName = stageInfo.getLogicalFileName();
	    			} else {
	    				filenameMap.put( format + "::" + fileName, checkinData);
	    			}
	    			
	    			// This fallback format is only the one reported in the receipt; the key
	    			// recorded above used the request's own format, even when it was empty.
	    			if( Resources.isNull(format)  ){
	    				format = stageInfo.getFileFormat();
	    			}
	
	                try {
	                	Logger.log(fcsContext, "CheckinLargeFile::checkinLF: CHECKINTYPE: " + ciType);
		                try {
		                	// Ownership and mode are changed here only for copies whose source
		                	// exists but cannot be read. A missing or readable source is just
		                	// logged and then copied as it is.
		                	if( !"link".equals(ciType) ){
		                		File file = new File( fullPathWithFile );
		                		if ( !(file.exists()) || file.canRead() ){
		                			Logger.log(fcsContext, "CheckinLargeFile::checkinLF: canRead: " + fullPathWithFile);
		                		} else {
				                    fcsFSTk.takeOwnership(fullPathWithFile, chownScriptPath);
				                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: takeOwnership done on file: " + fullPathWithFile);
				                    // numeric permission codes of FcsFSTk
				                    if( File.separator.equals("/") ){
					                    fcsFSTk.changeMod(FcsFSTk.PERM_RWX_USER_R_ALL, fullPathWithFile);
					                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: changeMod PERM_RWX_USER_R_ALL done on file: " + fullPathWithFile);
				                    } else {
				                    	// The Windows branch calls changeMod with 2, then
				                    	// PERM_GRANT_R_D_WA_ALL, then 2 again; the same sequence
				                    	// appears in the link branch.
				                    	fcsFSTk.changeMod(2, fullPathWithFile);
				                    	fcsFSTk.changeMod(FcsFSTk.PERM_GRANT_R_D_WA_ALL, fullPathWithFile);
				                    	fcsFSTk.changeMod(2, fullPathWithFile);
					                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: changeMod PERM_GRANT_R_D_WA_ALL done on file: " + fullPathWithFile);				                    	

				                    }
		                		}
		                	}
		                }catch (Throwable e) {
		                	Logger.log(fcsContext, "CheckinLargeFile::checkinLF: Throwable: " + e.getMessage());
		                	e.printStackTrace();
                            // Any Throwable from the permission steps is rethrown as FcsException.
                            // The outer catch below then records it as a CK_KO failure.
                            throw new FcsException(
                            		"CheckinLargeFile::checkinLF: " + e.getMessage()
                            );	                            		                	
		                } 
	                	
	                	// Link mode always takes ownership and changes the mode of the source
	                	// before creating the link at the destination.
	                	if( "link".equals(ciType) ){
			                try {
				                fcsFSTk.takeOwnership(fullPathWithFile, chownScriptPath);
			                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: takeOwnership done on file: " + fullPathWithFile);
			                    if( File.separator.equals("/") ){
				                    fcsFSTk.changeMod(FcsFSTk.PERM_RWX_USER_R_ALL, fullPathWithFile);
				                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: changeMod PERM_RWX_USER_R_ALL done on file: " + fullPathWithFile);
			                    } else {
			                    	fcsFSTk.changeMod(2, fullPathWithFile);
			                    	fcsFSTk.changeMod(FcsFSTk.PERM_GRANT_R_D_WA_ALL, fullPathWithFile);
			                    	fcsFSTk.changeMod(2, fullPathWithFile);
				                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: changeMod PERM_GRANT_R_D_WA_ALL done on file: " + fullPathWithFile);

			                    }
			                    // An existing file at the destination is removed first, so that
			                    // createLink does not collide with a file from an earlier checkin.
			                    File file = new File(destinationFilename);
			                    if( file.exists() )
				                    file.delete();
			                    fcsFSTk.createLink(fullPathWithFile, destinationFilename);
			                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: createLink done: source: " + fullPathWithFile + " -- hardlink: " + destinationFilename);
			                } catch ( Exception e ){
			                	Logger.log(fcsContext, "CheckinLargeFile::checkinLF: Exception: " + e.getMessage());
			                    // Any failure in the link sequence falls back to a plain copy. An
			                    // exception from this copy escapes to the outer catch and becomes
			                    // CK_KO.
			                    fcsFSTk.copyFile(fullPathWithFile, destinationFilename, false );
			                    Logger.log(fcsContext, "CheckinLargeFile::checkinLF: copyFile done: source: " + fullPathWithFile + " -- target: " + destinationFilename);			                    	
			                }
			            } else {
			                fcsFSTk.copyFile(fullPathWithFile, destinationFilename, false );
			                Logger.log(fcsContext, "CheckinLargeFile::checkinLF: copyFile done: source: " + fullPathWithFile + " -- target: " + destinationFilename);			                    	
			            }

	                } catch (Exception e) {
	                	Logger.log(fcsContext, "CheckinLargeFile::checkinLF: Exception: " + e.getMessage());
	                	e.printStackTrace();
	                	// Only the first failure appends CK_KO. The loop stops right after it
	                	// anyway.
	                	if( success )
	                		result.append("CK_KO");
	                	
	                    success = false;
	                }
	                
	    			if( success ){
	        			// The size reported in the response is measured from the destination after
	        			// the copy or link, not taken from the staged source.
	        			long checkedinSize = (new File(destinationFilename)).length();
	        			receipt.addResponse(new CheckinResponse (checkinData, remoteStoreUrl, fileName, checkedinSize, comment, format));
	        			Logger.log(fcsContext, "CheckedinLF: " + fileName + ", " + format);
	                    
	    			} else {
	                    // Clearing the receipt discards the responses of files already checked in.
	                    // The break leaves any remaining requests unprocessed.
	                    receipt = null;
	                    break;
	    			}
	    			
	    			//next staged file
	    			fileIdx ++;
	            }

	            //a failed copy or link answers CK_KO, as preCheckin answers its result
	            if( null == receipt ){
	            	try {
	            		if( null != response ){
	            			response.getWriter().println( result.toString() );
	            		}
	            		fcsContext.addUserParam("__lffcs__SENDTICKET_RESPONSE", result.toString());
	            	} catch( Exception e ){
	            		throw new FcsException(
	            			"checkinLF: Exception when writting response: " + e.getMessage()
	            		);
	            	}
	            	return receipt;
	            }

	            // Names must be given either on every request or on none. For example, three
	            // requests with two named give a map of 2, not 3, and the call fails. Two named
	            // requests with equal format and name also collapse to one key. The check runs
	            // after all files have been copied.
	            if (filenameMap.size() != 0) {
	                if (filenameMap.size() != ckRequests.size()) {
	                    throw new FcsException ("The ticket contains some CheckinElement with filename set, but the list is not complete");
	                }
	            }
		} 
 
		// Null for preCheckin and for any unrecognised step, which passes validation but does
		// nothing.
		return receipt;

	}
}
