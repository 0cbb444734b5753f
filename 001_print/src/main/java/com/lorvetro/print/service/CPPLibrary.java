/*
 * Declares, through JNA, the native functions this package calls; the library at the path from
 * SetupPath is loaded once, when INSTANCE is first used.
 */
package com.lorvetro.print.service;

import com.lorvetro.print.utils.SetupPath;
import com.sun.jna.Library;
import com.sun.jna.Native;

interface CPPLibrary extends Library {

	/**
	 * If no library can be loaded from that path, this initializer fails and every later use of
	 * INSTANCE fails too.
	 */
	public CPPLibrary INSTANCE = Native.loadLibrary(new SetupPath().getCPPDllPath(), CPPLibrary.class);
	
	public int add(int a, int b);
	
	public String getString(String name);
	
	public boolean reverse(boolean flag);
	
	public boolean PrintBarcode(String json_str);
}
