package com.lorvetro.print.utils;

public class SetupPath {
	public String getCPPDllPath() {
        // -Dprint.dll=/abs/path names the library; without it the default path is used. The
        // library must be there before CPPLibrary is first used.
        String dllPath = System.getProperty("print.dll", "C:\\B&P\\PrintComponents.dll");  
        System.out.println("dll路径：" + dllPath);
        return dllPath;  
    }  
}
