/*
 * Wraps a named report reached through a Context's interface and session, keeping its attributes
 * once opened. Static getReports lists report names through a freshly allocated bosReport and
 * wraps each name in a Report. open fetches the attribute structure through a bosReport that is
 * allocated on first need and cached on the object; the getters read that structure, so they need
 * open to have run first, and close drops both the cached object and the attributes. remove and
 * update always throw.
 */
package matrix.db;

import com.calnera.jdl.bosReport;
import com.calnera.jdl.bosReportAttrbSt;

import matrix.util.MatrixException;

public class Report extends ErrorObject {

	/**
	 * Null until open succeeds and again after close; every attribute getter and getIcon reads
	 * from it.
	 */
	bosReportAttrbSt _attribs = null;

	public Report() {
	}

	public Report(String name) {
		super(name);
	}

	// ===========================
	// static public methods
	// ===========================
	static public ReportList getReports(Context v3ctx) throws MatrixException {
		return getReports(v3ctx, false);
	}

	static public ReportList getReports(Context v3ctx, boolean engineering)
			throws MatrixException {
		ReportList rv = null;

		try {
			// This allocated report only lists names and is not cached on any Report returned.
			bosReport dummy = v3ctx.getInterface().allocReport(v3ctx.getSession());
			String[] val = dummy.list(v3ctx.getSession(), engineering);

			rv = new ReportList(val.length);
			for (int i = 0; i < val.length; i++) {
				rv.addElement(new Report(val[i]));
			}
		} catch (Exception ex) {
			// Any failure, including from allocation or listing, is rethrown as a MatrixException
			// carrying only the original's text.
			throw new MatrixException(ex.toString());
		}
		return rv;
	}

	public String getDescription(Context v3ctx) throws MatrixException {
		return _attribs.description;
	}

	public String getUnits(Context v3ctx) throws MatrixException {
		return _attribs.units;
	}

	public float getHeight(Context v3ctx) throws MatrixException {
		return _attribs.height;
	}

	public float getWidth(Context v3ctx) throws MatrixException {
		return _attribs.width;
	}

	public float getHeaderSize(Context v3ctx) throws MatrixException {
		return _attribs.header;
	}

	public float getFooterSize(Context v3ctx) throws MatrixException {
		return _attribs.footer;
	}

	public float getLeftMargin(Context v3ctx) throws MatrixException {
		return _attribs.left;
	}

	public float getRightMargin(Context v3ctx) throws MatrixException {
		return _attribs.right;
	}

	// ===========================
	// override public methods of ErrorObject
	// ===========================
	public void open(Context v3ctx) throws MatrixException {
		try {
			_attribs = getReport(v3ctx).open(v3ctx.getSession(), getName());
		} catch (Exception ex) {
			throw new MatrixException(ex.toString());
		}
	}

	public void close(Context v3ctx) throws MatrixException {
		setObject(null);
		_attribs = null;
	}

	public void remove(Context v3ctx) throws MatrixException {
		throw new MatrixException("not implemented");
	}

	public void update(Context v3ctx) throws MatrixException {
		throw new MatrixException("not implemented");
	}

	private bosReport getReport(Context v3ctx) throws Exception {
		// Allocates a bosReport only when none is cached, so repeated opens reuse one until close
		// clears it.
		bosReport rv = (bosReport) getObject();
		if (rv == null) {
			rv = v3ctx.getInterface().allocReport(v3ctx.getSession());
			setObject(rv);
		}
		return rv;
	}

	public String getImageName() {
		return "report." + getName();
	}
	public byte[] getIcon()
	{
		return _attribs.icon;
	}
}
