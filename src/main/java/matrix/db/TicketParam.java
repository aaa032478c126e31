package matrix.db;

/**
 * What the application server gives for a new ticket's mcs part. An empty context connect string
 * means the ticket names no application server.
 */
public class TicketParam {
	private String _contextConnect;

	public TicketParam() {
		this("");
	}

	/**
	 * @param contextConnect URL of the application server that issues the ticket
	 */
	public TicketParam(String contextConnect) {
		_contextConnect = contextConnect;
	}

	public String getContextConnect() {
		return _contextConnect;
	}
}
