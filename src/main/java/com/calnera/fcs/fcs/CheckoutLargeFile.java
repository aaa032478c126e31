/*
 * Reads the __lffcs__ parameters the client sends (step, staging base directory, user, checkout
 * type, and a staging directory and file name per file). On the "checkout" step it puts each
 * stored file of the ticket at its staging path by hard link or copy. doIt is the servlet entry:
 * on the checkout step it hands the work to a JobTicketXLife with this object as its
 * InternalDispatche, and other steps go straight to checkoutLF without a ticket, which then only
 * validates. checkoutLFInternal is the entry without an HTTP response. The outcome is reported as
 * CKO_OK or CKO_KO, and no receipt is returned.
 */
package com.calnera.fcs.fcs;

import com.calnera.client.fcslargefile.common.FcsClientUniqueFile;
import com.calnera.client.fcslargefile.common.FcsFSTk;
import com.calnera.client.fcslargefile.common.FcsUnixFSTk;
import com.calnera.client.fcslargefile.common.FcsWinFSTk;
import com.calnera.fcs.common.CheckoutData;
import com.calnera.fcs.common.FcsException;
import com.calnera.fcs.common.InternalDispatche;
import com.calnera.fcs.common.JobReceipt;
import com.calnera.fcs.common.JobTicket;
import com.calnera.fcs.common.JobTicketXLife;
import com.calnera.fcs.common.Logger;
import com.calnera.fcs.common.Resources;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import matrix.util.StringUtils;

/**
 * The mirror of CheckinLargeFile: places the stored files of a check-out ticket at the client's
 * staging paths.
 */
public class CheckoutLargeFile
	implements Dispatche, InternalDispatche {

	public
		CheckoutLargeFile () {
	}

	@Override
	public JobReceipt
		doIt(    FcsServlet servlet,
				 String action,
				 FcsContext context,
				 HttpServletRequest request,
				 HttpServletResponse response)
		throws FcsException
	{
		String checkoutStep = null;

		//check for user parameters
		Enumeration paramNameList = request.getParameterNames();
		// Every request parameter outside the __fcs__ set becomes a user param, each value
		// separately, before the __lffcs__ extras are read from the context.
		while ( paramNameList.hasMoreElements()) {
			String paramName = (String) paramNameList.nextElement();
			if( paramName.startsWith( "__fcs__" ) )
				continue;

			String[] params = request.getParameterValues(paramName);
			for (int i = 0; i < params.length; i++) {
				context.addUserParam(paramName, params[i] );
			}
		}

		//Extra __lffcs__ user params from client
		ArrayList userParamList = context.getExtraUserParams();
		if( null == userParamList ){
			throw new FcsException ("checkoutLargeFile.doIt: empty userParamList.");
		}

		String ticketStr = FcsServlet.getParam(request,
				"jobTicket", null);
		if( null == ticketStr || ticketStr.length() <= 0) {
			throw new FcsException ("checkoutLargeFile.doIt: empty ticketStr.");
		}

		// Only the last __lffcs__step counts; see getStep.
		checkoutStep = getStep(userParamList);

		// On the checkout step the ticket is parsed as a JobTicketXLife, which receives this
		// object as its InternalDispatche.
		if( "checkout".equals( checkoutStep ) ){
			JobTicketXLife ticket = new JobTicketXLife( ticketStr, context );
			return ticket.doIt( this, servlet, action, context,
				request, response );
		}
		// Other steps reach checkoutLF with a null ticket; checkoutLF reads the ticket only in the
		// checkout step and returns null before reaching it.
		return this.internalDoIt(
				null, servlet, action, context, request, response);
	}

	@Override
	public JobReceipt
		internalDoIt(
		JobTicket ticket, FcsServlet servlet, String action, FcsContext fcsContext,
		HttpServletRequest request, HttpServletResponse response)
		throws FcsException
	{
		return checkoutLF(ticket, fcsContext, response);
	}

	public static JobReceipt
	checkoutLFInternal(
		FcsContext context,
		String coTicketRef
	)
	throws FcsException {

		JobTicket ticket = null;

		// The coTicketRef is parsed as a ticket only on the checkout step; otherwise checkoutLF
		// runs with a null ticket and only checks the parameters. No response is passed, so the
		// result is left only in the context.
		if( "checkout".equals( getStep(context.getExtraUserParams()) ) ){
			ticket = new JobTicketXLife( coTicketRef, context );
		}
		return checkoutLF(ticket, context, null);
	}

	/**
	 * Returns the value of the last __lffcs__step param with its line breaks removed, or null when
	 * there is none.
	 */
	private static String getStep(ArrayList userParamList) {
		String step = null;
		for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);

			if( "__lffcs__step".equals(userParam.getName() ) ){
				//to remove carriage return, line feed
				step = StringUtils.replaceAll(userParam.getValue(), "\r\n|\r|\n", "");
			}
		}
		return step;
	}

	/**
	 *
	 * This method handles the checkout step: each stored file of the ticket is linked or copied
	 * to its staging path, and CKO_OK or CKO_KO is written to the response and into the context.
	 * There is no receipt.
	 *
	 **/
	public static JobReceipt
		checkoutLF( JobTicket ticket,
				   FcsContext fcsContext,
				   HttpServletResponse response)
		throws FcsException
	{
		boolean success = true;

		String checkoutStep = null;

		String stageBaseDir = null;

		String enoUser = null;

		//checkout type, e.g. "link"
		String coType = null;

		int stageFileNumber = 0;

		Vector stageFileVector = new Vector();

		//fcsContext cannot be null
		if( null == fcsContext ){
			throw new FcsException ("checkoutLF: invalid arg fcsContext: " + fcsContext);
		}

		Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: entering");

		//Unix or Windows file system toolkit
		FcsFSTk fcsFSTk = null;
		// A slash separator selects the Unix toolkit; any other separator selects the Windows one.
		if (File.separator.equals("/")) {
			fcsFSTk = new FcsUnixFSTk();
		} else {
			fcsFSTk = new FcsWinFSTk();
		}

		//for getting the CHOWN script path
		String chownScriptPath = Resources.get("ematrix.fcs.chown_script", null);

		//Extra __lffcs__ user params from client
		ArrayList userParamList = fcsContext.getExtraUserParams();
		if( null == userParamList ){
			throw new FcsException ("checkoutLF: empty userParamList.");
		}

		// One pass over the params: for a repeated name the last value wins, and line breaks are
		// stripped from each value. A stageFileNumber that is not an integer throws
		// NumberFormatException from here.
		for (int i = 0; i < userParamList.size(); i++) {
			FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);
			//to remove carriage return, line feed
			String value = StringUtils.replaceAll(userParam.getValue(), "\r\n|\r|\n", "");

			if( "__lffcs__step".equals(userParam.getName() ) ){
				checkoutStep = value;
			} else if( "__lffcs__stageBaseDir".equals(userParam.getName() ) ){
				stageBaseDir = value;
			} else if( "__lffcs__enoUser".equals(userParam.getName() ) ){
				enoUser = value;
			} else if( "__lffcs__ciType".equals(userParam.getName() ) ){
				coType = value;
			} else if( "__lffcs__stageFileNumber".equals(userParam.getName() ) ){
				stageFileNumber = Integer.parseInt(value);
			}
		}

		// Staging entries are numbered 0 to stageFileNumber - 1. An index missing its directory or
		// file name adds nothing, so later entries move down and their position in the vector, not
		// their number, pairs them with checkout requests. For example, entries 0 and 2 without 1
		// give two entries, and entry 2 serves the second request.
		for (int fileNumber = 0; fileNumber < stageFileNumber; fileNumber ++) {
			String stageDir = null;
			String stageFilename = null;

			for (int i = 0; i < userParamList.size(); i++) {
				FcsContext.UserParam userParam = (FcsContext.UserParam) userParamList.get(i);

				if( ("__lffcs__stageDir_" + fileNumber).equals(userParam.getName() ) ){
					stageDir = StringUtils.replaceAll(userParam.getValue(), "\r\n|\r|\n", "");
				} else if( ("__lffcs__stageFilename_" + fileNumber).equals(userParam.getName() ) ){
					stageFilename = StringUtils.replaceAll(userParam.getValue(), "\r\n|\r|\n", "");
				}
			}

			if( !Resources.isNull(stageDir) && !Resources.isNull(stageFilename) ) {
				// The unique file is placed under stageBaseDir from stageDir and stageFilename;
				// any failure in setAll becomes an FcsException.
				FcsClientUniqueFile fcsFile = new FcsClientUniqueFile( stageBaseDir );
				try {
					fcsFile.setAll( stageDir + File.separator + stageFilename );
				} catch (Exception e){
					throw new FcsException ("checkoutLF: invalid user param stageDir or stageFilename: " + e.getMessage());
				}
				stageFileVector.addElement(fcsFile);
			}
		}

		// These checks run for every step, in this order, so a non-checkout step still needs a
		// step, an existing stageBaseDir and an enoUser.
		if( null == checkoutStep || 0 == checkoutStep.length() ){
			throw new FcsException ("checkoutLF: invalid user param coStep: " + checkoutStep);
		}
		if(  null == stageBaseDir || 0 == stageBaseDir.length() ){
			throw new FcsException ("checkoutLF: invalid user param stageBaseDir: " + stageBaseDir);
		}

		//stageBaseDir should exist
		if( !new File(stageBaseDir).exists() ){
			throw new FcsException (
				"checkoutLF: invalid user param stageBaseDir, directory " + stageBaseDir + " doesn't exist."
			);
		}
		if( null == enoUser || 0 == enoUser.length() ){
			throw new FcsException ("checkoutLF: invalid user param enoUser: " + enoUser);
		}

		// Every step other than checkout ends here, after validation, with nothing written to the
		// response or the context.
		if( !"checkout".equals( checkoutStep ) ){
			return null;
		}

		Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: entering checkout step");

		int fileIdx = 0;
		// fileIdx advances with the iterator, so the n-th checkout request uses the n-th staging
		// entry.
		for (Iterator iter = ticket.getCheckoutRequests().iterator(); iter.hasNext(); fileIdx ++) {
			CheckoutData checkoutData = (CheckoutData) iter.next();

			Location location = new Location(fcsContext, checkoutData.getLocationName(), false);
			String locationPath = location.getPath();

			String hashName = checkoutData.getHashName();
			// Hash names use slashes; on Windows each one becomes a single backslash (the regex
			// replacement escapes it) before it is joined to the location path.
			if( File.separator.equals("\\") ){
				hashName = StringUtils.replaceAll(hashName, "/", "\\\\" );
			}

			// This is a plain string prefix test in both directions. Location /data/store with
			// stageBaseDir /data/store/stage is rejected, and so is /data/store2. The exception
			// leaves the loop, so no later file is staged.
			if(  locationPath.startsWith(stageBaseDir) ||
					stageBaseDir.startsWith(locationPath)
					)
				throw new FcsException(
					"checkoutLF: invalid user param stageBaseDir, directory " + stageBaseDir + " is invalid"
				);

			String storedFilename = locationPath + File.separator + hashName;
			String stagedFilename =
				((FcsClientUniqueFile)stageFileVector.elementAt(fileIdx)).getFullPathWithFile();

			try {
				Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: CHECKOUTTYPE: " + coType);
				// Link mode takes ownership, removes any file at the staging path, then hard
				// links. Any failure on that path falls back to a copy, and only a failing copy
				// marks the checkout as failed.
				if( "link".equals(coType) ){
					try {
						takeOwnership(fcsContext, fcsFSTk, storedFilename, chownScriptPath);
						File staged = new File(stagedFilename);
						if( staged.exists() )
							staged.delete();
						fcsFSTk.createLink(storedFilename, stagedFilename);
						Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: createLink done: source: " + storedFilename + " -- hardlink: " + stagedFilename);
					} catch ( Exception e ){
						Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: Exception: " + e.getMessage());
						fcsFSTk.copyFile(storedFilename, stagedFilename, false );
						Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: copyFile done: source: " + storedFilename + " -- target: " + stagedFilename);
					}
				} else {
					// Copy mode takes ownership only when the stored file exists but can't be
					// read.
					File file = new File( storedFilename );
					if( file.exists() && !file.canRead() ){
						takeOwnership(fcsContext, fcsFSTk, storedFilename, chownScriptPath);
					}
					fcsFSTk.copyFile(storedFilename, stagedFilename, false );
					Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: copyFile done: source: " + storedFilename + " -- target: " + stagedFilename);
				}
			} catch (Exception e) {
				// A failed file makes the whole result CKO_KO, but the loop goes on with the next
				// files.
				Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: Exception: " + e.getMessage());
				success = false;
			}
		}

		// The result is CKO_OK only when every file was linked or copied.
		String result = success ? "CKO_OK" : "CKO_KO";
		try {
			// checkoutLFInternal passes no response, so the result is then found only in the user
			// param set below, which is written in every case.
			if( null != response ){
				PrintWriter printWriter = response.getWriter();
				printWriter.println( result );
			}
			fcsContext.addUserParam("__lffcs__SENDTICKET_RESPONSE", result);
		} catch( Exception e ){
			throw new FcsException(
				"checkoutLF: Exception when writting response: " + e.getMessage()
			);
		}

		return null;
	}

	/** Ownership through the chown script, then the numeric permission codes of FcsFSTk. */
	private static void takeOwnership(FcsContext fcsContext, FcsFSTk fcsFSTk, String path, String chownScriptPath)
		throws Exception
	{
		// chownScriptPath is null when ematrix.fcs.chown_script is not set, and is passed on as it
		// is.
		fcsFSTk.takeOwnership(path, chownScriptPath);
		// On Unix the owner then gets rwx and everyone read. On Windows, FcsWinFSTk.changeMod acts
		// only on PERM_GRANT_R_D_WA_ALL, making the file readable and writable for all users, and
		// leaves the file unchanged for other codes.
		if( File.separator.equals("/") ){
			fcsFSTk.changeMod(FcsFSTk.PERM_RWX_USER_R_ALL, path);
		} else {
			fcsFSTk.changeMod(2, path);
			fcsFSTk.changeMod(FcsFSTk.PERM_GRANT_R_D_WA_ALL, path);
			fcsFSTk.changeMod(2, path);
		}
		Logger.log(fcsContext, "CheckoutLargeFile::checkoutLF: takeOwnership and changeMod done on file: " + path);
	}
}
