/*
 * One node of a member tree sent to SDK clients, serializable together with its children. It holds
 * an id, a name, a type string, an optional serializable payload and a list of child members.
 * isModule uses the type string to tell modules from other members.
 */
package com.zalmerio.sdk.client.common;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A module or log of the server's module tree as the SDK client sees it.
 */
public class ModuleMemberClient implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String id;
	protected String name;
	protected String type;
	protected Serializable data;
	/**
	 * addModuleMemberClientChilds ignores null, so it never puts a null child in this list.
	 */
	protected ArrayList childs = new ArrayList();

	public void addModuleMemberClientChilds(ModuleMemberClient child) {
		if (child != null)
			childs.add(child);
	}

	public ModuleMemberClient[] getModuleMemberChilds() {
		// Returns a new array on each call, so changing the array leaves the list as it was.
		return (ModuleMemberClient[]) childs.toArray(new ModuleMemberClient[childs.size()]);
	}

	/**
	 * True for a module (a node that holds other members).
	 */
	public boolean isModule() {
		// The comparison is case-sensitive, and a null type counts as not a module.
		return "Module".equals(type);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Serializable getData() {
		return data;
	}

	public void setData(Serializable data) {
		this.data = data;
	}

	public String toString() {
		return name + " (" + id + ")";
	}
}
