/*
 * An empty class that declares no fields or methods.
 */
package com.zalsavex.framework.service;

public class ServiceConstant {
}
