/*
 * Vector of Report objects, as filled by Report.getReports.
 */
package matrix.db;

import java.util.Vector;

public final class ReportList extends Vector {
  final static String RCSID = "$Id: ReportList.java.rca 1.5 Wed Oct 22 16:03:22 2008 jdoe Experimental jdoe $";
  /**
   * capacityIncrement sets how many slots each growth adds; zero or less makes Vector double
   * instead.
   */
  public ReportList(int initialCapacity, int capacityIncrement) {
    super(initialCapacity, capacityIncrement);
  }
  public ReportList(int initialCapacity) {
    super(initialCapacity);
  }
  public ReportList() {
  }
  public void addElement(Report report) {
    super.addElement(report);
  }
}
