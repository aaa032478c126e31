/*
 * A Location that names a store: it takes its root from the ticket's location info for that name,
 * marks the info as a store with an empty location name, and wraps any failure in FcsException.
 */
package com.calnera.fcs.fcs;

import com.calnera.fcs.common.FcsException;

public final class Store extends Location {
  final String _storeName;

  public Store(FcsContext ctx, String storeName) throws FcsException {
    super(ctx, storeName);
    _storeName = storeName;

    try {
      _name = storeName;
      _root = ctx.getTicket().getLocationInfo(storeName);
      _info.storeName = storeName;
      _info.isStore = true;
      _info.locationName = "";
    } catch (Exception e) {
      throw new FcsException(e);
    }
  }
}
