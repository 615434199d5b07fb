/*
 * A String-to-String map whose equality and hash code depend on its "id" entry when that entry is
 * present.
 */
package com.normefen.apps.edyn.models;

import java.util.HashMap;

public class ExpandableHeaderMap extends HashMap<String, String> {

	private static final long serialVersionUID = 1L;

	public ExpandableHeaderMap(int capacity) {
		super(capacity);
	}

	@Override
	public boolean equals(Object obj) {
		// Two maps with the same non-null "id" count as equal whatever their other entries are;
		// otherwise the normal full map comparison decides.
		if (obj != null && obj instanceof ExpandableHeaderMap) {
			if (this.get("id") != null && this.get("id").equals(((ExpandableHeaderMap) obj).get("id"))) {
				return true;
			}
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Parses "id" as the hash, so "42" gives 42 and equal ids always hash alike. An id that is
		// not a number throws NumberFormatException here.
		return this.get("id") != null ? Integer.parseInt(this.get("id")) : super.hashCode();
	}

}
