package com.lorvetro.print.utils;

public class SetupPath {
	public String getCPPDllPath() {
        // This is a fixed absolute path; the library must be there before CPPLibrary is first
        // used.
        String dllPath = "C:\\B&P\\PrintComponents.dll";  
        System.out.println("dll路径：" + dllPath);
        return dllPath;  
    }  
}
