package com.vmware.o11n.plugin.sdk.spring;

import java.util.Objects;

/**
 * A reference to an object of the plug-in's inventory: its type and its id. Two references with the
 * same type and id are equal.
 */
public final class InventoryRef {
	private final String type;

	private final String id;

	public InventoryRef(final String type, final String id) {
		this.type = type;
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	@Override
	public int hashCode() {
		return Objects.hash(type, id);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof InventoryRef)) {
			return false;
		}
		final InventoryRef other = (InventoryRef) obj;
		return Objects.equals(type, other.type) && Objects.equals(id, other.id);
	}
}
