package com.selravex.android.widget;

/**
 * The browser OnDetailChangedListener reports on; nothing in the tree builds or calls one.
 */
public class MDetailBrowser {
}
