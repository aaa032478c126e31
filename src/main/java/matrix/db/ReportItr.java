/*
 * Iterator over a ReportList whose obj casts the current value to Report.
 */
package matrix.db;

import matrix.util.ListItr;

public final class ReportItr extends ListItr {
  final static String RCSID = "$Id: ReportItr.java.rca 1.5 Wed Oct 22 16:03:14 2008 jdoe Experimental jdoe $";

	public ReportItr(ReportList list) {
		super(list);
	}

	public Report obj() {
		return (Report)value();
	}

}
