// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

/**
 * The identity a dispatched call ran under.
 */
public class bosContext {
	private final String _tenant;
	private final String _tenantUid;
	private final String _user;
	private final String _password;
	private final String _lattice;
	private final String _clienthost;
	private final String _ipaddress;
	private final String _macaddress;
	private final String _customData;
	private final String _role;

	/** The identity of the session as it is now. */
	public bosContext(MatrixSession session) {
		_tenant = session.getTenant();
		_tenantUid = session.getTenantUid();
		_user = session.getUserName();
		_password = session.getPassword();
		_lattice = session.getVault();
		_clienthost = session.getClientHost();
		_ipaddress = session.getIPAddress();
		_macaddress = session.getMACAddress();
		_customData = session.getCustomData();
		_role = session.getRole();
	}

	public String get_tenant() {
		return _tenant;
	}

	public String get_tenantUid() {
		return _tenantUid;
	}

	public String get_user() {
		return _user;
	}

	public String get_password() {
		return _password;
	}

	public String get_lattice() {
		return _lattice;
	}

	public String get_clienthost() {
		return _clienthost;
	}

	public String get_ipaddress() {
		return _ipaddress;
	}

	public String get_macaddress() {
		return _macaddress;
	}

	public String get_customData() {
		return _customData;
	}

	public String get_role() {
		return _role;
	}
}
