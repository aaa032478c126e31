/*
 * Shared element names for the XML messages exchanged by the file service. Request and response
 * classes implement this interface so the names are in scope unqualified. Interface fields are
 * implicitly public static final, so each is a constant. Changing a value changes the element
 * names on the wire, so sender and receiver must agree.
 */
package com.calnera.fcs.common;

public interface XMLTags {
    final public String   COOKIE_TAG      ="cookies";
    final public String   FCS_INIT_TAG    ="fcsInit";
    final public String   MCS_SERVER_TIME ="mcsServerTime";

	final public String   FCS_TAG	      ="fcs";
	/**
	 * RequestData takes its request ID from the trimmed text of this child.
	 */
	final public String   ID_TAG          ="id";
	final public String   FCS_RESPONSE_TAG ="receipt";
	final public String   FCS_REQUEST_TAG ="ticket";
	final public String   MCS_TAG	      ="mcs";
	final public String   TARGET_PAGE_TAG ="targetPage";
	final public String   ERROR_PAGE_TAG  ="errorPage";
	final public String   PROCESSING_PAGE_TAG ="processingPage";
	final public String   CONTEXT_CONNECT_TAG ="contextConnect";
	final public String   URL_TAG	      ="url";
	final public String   TIME_STAMP_TAG  ="timeStamp";
	final public String   NEW_TIME_STAMP_TAG  ="newTimeStamp";
	final public String   NEXT_ENTRY_TAG =  "nextEntry";
	/**
	 * Every RequestData writes location and store children when it is built from names.
	 */
	final public String   LOCATION_NAME_TAG ="location";
	final public String   STORE_NAME_TAG = "store";
	final public String   LOCATIONS_TAG ="locations";
	final public String   BUSINESS_OBJECT_ID_TAG   = "boid";
	final public String   FORMAT_TAG      = "format";
	final public String   CORELATION_TAG  = "corelation";
	final public String   APPEND_TAG  = "append";
	final public String   UNLOCK_TAG  = "unlock";
	final public String   LOCK_TAG  = "lock";
	final public String   OVERRIDE_TAG  = "overide";
	
	/**
	 * RequestResponse uses response-data as its default root. Requests instead take their root
	 * name from each subclass's getRootTag().
	 */
	final public String   REQUEST_DATA_TAG  = "request-data";
	final public String   RESPONSE_DATA_TAG = "response-data";
	/**
	 * Root of StorageEntryResponse, which holds only a hashName child.
	 */
	final public String   STORAGE_ENTRY_DATA_TAG ="storageEntry";	
	final public String   ACTION_TAG	    = "action";
	/**
	 * RechecksumData writes hashName, fileName, size and path. RechecksumResponse writes hashName,
	 * fileName and dbchecksum.
	 */
	final public String   HASH_NAME_TAG	    = "hashName";
	final public String   FILE_NAME_TAG	    = "fileName";
	final public String   SIZE_TAG		    = "size";
	final public String   ATTACHMENT_TAG    = "attachment";
	final public String   CHECKIN_DATA_TAG  = "checkin";
	final public String   CHECKOUT_DATA_TAG = "checkout";
	final public String   COPY_DATA_TAG     = "copy";
	final public String   MCOPY_DATA_TAG    = "multiCopy";
	final public String   FILESMAP_TAG      = "filesMap";
    final public String	  COPY_ITEM_TAG     = "copyItem";
	final public String	  LIST_STORAGE_DATA_TAG = "listStorage";
	final public String	  DELETE_DATA_TAG = "delete";
	/**
	 * Returned by RechecksumData.getRootTag() as the root name of its request element.
	 */
	final public String	  RECHECKSUM_DATA_TAG = "rechecksum";
	final public String	  FILE_PING_DATA_TAG = "filePing";
		
	final public String   STREAM_HANDLER_TYPE_TAG  = "streamHandler";
	final public String   OUT_FILE_NAME_TAG     = "outFileName";
	
	final public String   NAME_TAG     = "name";
	final public String   VALUE_TAG     = "value";
	  
	final public String   VCINDEX_TAG     = "vcindex";
	final public String   PATH_TAG     = "path";
	final public String   PREFIX_TAG     = "prefix";
	final public String   COMMENT_TAG     = "comment";
	  
	final public String   SPECIFIER_TAG     = "specifierTag";
	final public String   SPECIFIER_TYPE_TAG     = "specifierTypeTag";
	  
	final public String   USER_NAME_TAG     = "username";
	
	final public String   EXEC_ARGS_TAG     = "execArgs";
	final public String   EXEC_DATA_TAG     = "execData";
	final public String   EXEC_RESPONSE_TAG     = "execResponse";
	
	final public String   FCS_URL_TAG     = "fcsUrl";
	final public String   COUNT_TAG     = "count";
		
	final public String   EMBEDED_FCS_URL_TAG = "embededFcsUrl";
	
	final public String   INTERFACE_REQUEST_DATA_TAG = "interfaceRequestData";
	
	/**
	 * RequestData stores the embedded ticket map under this element and can read it back either as
	 * a map or as raw text.
	 */
	final public String   EMBEDED_TICKET_MAP_TAG = "embededTicketMap";
	/**
	 * Holds the same text as EMBEDED_TICKET_MAP_TAG, so both constants address one element name.
	 */
	final public String   EMBEDED_TICKET_DEST_MAP_TAG = "embededTicketMap";
	
	final public String   DEBUG_TAG = "debug";
	
	final public String	  FCS_LOCAL_TAG = "localFcs";
	final public String	  TOTAL_BYTES_TAG = "totalTransferBytes";
	final public String	  FILE_COUNT_TAG = "fileCount";
	
	final public String	  DELAY_TIMESTAMP_TAG = "delayTimestamp";

	final public String   DBCHECKSUM_TAG = "dbchecksum";
	
	final public String   FILE_PING_VALUE_TAG = "filePingValue";
	
	final public String	  DBCHECKSUMWARNONLY_TAG = "dbchecksumwarnonly";
	
	final public String   TENANT_TAG = "tenant";
	
	final public String   SYNC_CHECKSUM_TAG = "syncchecksum";

    final public String FCS_VERSION_TAG = "fcsVersion";
    final public String FCS_DBCHECKSUM_ENABLED_TAG = "dbChecksumEnabled";
}
