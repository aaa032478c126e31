// A plain in-process stand-in for the database kernel's interface; it is not the kernel itself.
package com.calnera.jdl;

import matrix.db.Context;

/**
 * The kernel session of a Context: identity, session id, cookies and origin trace.
 */
public class MatrixSession {
	private final Context _context;
	private String _sessionId;
	private String _tenant;
	private String _tenantUid;
	private String _user;
	private String _password;
	private String _vault;
	private String _clientHost;
	private String _ipAddress;
	private String _macAddress;
	private String _customData;
	private String _role;
	private boolean _originTrace;
	private String _cookieString;
	private Cookie[] _cookies;

	public MatrixSession(Context context) {
		_context = context;
	}

	/** The context this session belongs to. */
	public Context getContext() {
		return _context;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}

	public String getTenant() {
		return _tenant;
	}

	public void setTenant(String tenant) {
		_tenant = tenant;
	}

	public String getTenantUid() {
		return _tenantUid;
	}

	public void setTenantUid(String tenantUid) {
		_tenantUid = tenantUid;
	}

	public String getUserName() {
		return _user;
	}

	public void setUserName(String user) {
		_user = user;
	}

	public String getPassword() {
		return _password;
	}

	public void setPassword(String password) {
		_password = password;
	}

	public String getVault() {
		return _vault;
	}

	public void setVault(String vault) {
		_vault = vault;
	}

	public String getClientHost() {
		return _clientHost;
	}

	public void setClientHost(String clientHost) {
		_clientHost = clientHost;
	}

	public String getIPAddress() {
		return _ipAddress;
	}

	public void setIPAddress(String ipAddress) {
		_ipAddress = ipAddress;
	}

	public String getMACAddress() {
		return _macAddress;
	}

	public void setMACAddress(String macAddress) {
		_macAddress = macAddress;
	}

	public String getCustomData() {
		return _customData;
	}

	public void setCustomData(String customData) {
		_customData = customData;
	}

	public String getRole() {
		return _role;
	}

	public void setRole(String role) {
		_role = role;
	}

	public void setOriginTrace(boolean originTrace) {
		_originTrace = originTrace;
	}

	public boolean getOriginTrace() {
		return _originTrace;
	}

	/**
	 * The Cookie header this session sends: the string set last, else the cookies set last as
	 * name=value pairs; null when there are none.
	 */
	public String getCookieString() {
		if (_cookieString != null || _cookies == null) {
			return _cookieString;
		}
		StringBuilder sb = new StringBuilder();
		for (Cookie c : _cookies) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(c.name).append('=').append(c.value);
		}
		return sb.toString();
	}

	public void setCookieString(String cookies) {
		_cookieString = cookies;
		_cookies = null;
	}

	public void setCookies(Cookie[] cookies) {
		_cookies = cookies;
		_cookieString = null;
	}

	/** Takes the identity of another session: everything but the session id and the context. */
	public void copyIdentity(MatrixSession from) {
		_tenant = from._tenant;
		_tenantUid = from._tenantUid;
		_user = from._user;
		_password = from._password;
		_vault = from._vault;
		_clientHost = from._clientHost;
		_ipAddress = from._ipAddress;
		_macAddress = from._macAddress;
		_customData = from._customData;
		_role = from._role;
		_originTrace = from._originTrace;
		_cookieString = from._cookieString;
		_cookies = from._cookies;
	}
}
