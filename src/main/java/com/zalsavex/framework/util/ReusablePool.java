/*
 * Hands out elements made by a Factory, calling init on each handed-out element and uninit on each
 * returned one; freed elements are kept newest first, up to maxCount.
 */
package com.zalsavex.framework.util;

import java.util.LinkedList;

public class ReusablePool<Element> {

	protected int maxCount = 1000; 
	protected int freeCount = maxCount; 

	protected LinkedList<Element> cacheList = new LinkedList<Element>();
	protected Factory<Element> factory;
	
	public ReusablePool(int maxCount,Factory<Element> factory){
		this.maxCount = maxCount;
		this.freeCount = maxCount;
		this.factory = factory;
	}
	
	public int getFreeCount(){	
		return freeCount;
	}
	public int getCacheCount(){
		return cacheList.size();
	}
	public synchronized Element alloc(){
		Element element = null;
		
		// Example with maxCount 2: the first two allocs create new elements (freeCount goes from 2
		// to 0), and once one is freed a third alloc reuses it; with nothing cached a new element
		// is still made and freeCount goes negative.
		if(cacheList.size() == 0 || freeCount > 0){
			freeCount --;
			try{
				element = factory.newInstance();
			}catch(RuntimeException e){
				freeCount ++;
				throw e;
			}
		}else{
			element = cacheList.removeFirst();
		}
		// Exceptions from init are discarded, so the element is returned anyway.
		try{
			factory.init(element);
		}catch(Exception e){
			
		}
		return element;
	}
	
	public synchronized void free(Element element){
		try{
			factory.uninit(element);
		}catch(Exception e){
			
		}
		// Freed elements beyond maxCount cached ones are not kept.
		if(cacheList.size() < maxCount){
			cacheList.addFirst(element);
		}
	}
}
