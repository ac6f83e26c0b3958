/*
 * Callbacks a pool uses to create, prepare and reset its elements.
 */
package com.zalsavex.framework.util;

public interface Factory<Element> {

	public Element newInstance();
	public void init(Element element);
	public void uninit(Element element);
}
