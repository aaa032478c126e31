/*
 * Pairs an audit log entry's transaction id, readable only through its getter, with its public
 * payload text.
 */
package matrix.db;

public class AuditLogItem implements ObjectWithSelect {
	/**
	 * Content of the audit log entry
	 */
	public String _payload;
	private String _transactionId;

	public String getTransactionId() {
		return _transactionId;
	}

	public AuditLogItem(String transactionId, String payload) {
		_transactionId = transactionId;
		_payload = payload;
	}

}
