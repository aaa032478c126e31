/*
 * Raw ArrayList exposing its protected removeRange as public remove, dropping fromIndex inclusive
 * to toIndex exclusive.
 */
package com.calnera.fcs.common;

import java.util.ArrayList;

@SuppressWarnings("unchecked")
final class MyArrayList extends ArrayList {

	public void remove(int fromIndex, int toIndex) {
		this.removeRange(fromIndex, toIndex);
	}
}
