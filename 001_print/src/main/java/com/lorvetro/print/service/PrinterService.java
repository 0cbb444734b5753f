/*
 * Wraps the native library in calls that take and give JSON. printService serializes the request,
 * passes it to the native print call, and turns the boolean it returns into a result object: code
 * "0000" on success, "0007" on false or on any exception. getPrintService lists the installed
 * printers. The other methods pass their arguments to the matching native function unchanged. All
 * native calls share CPPLibrary.INSTANCE.
 */
package com.lorvetro.print.service;

import java.lang.reflect.InvocationTargetException;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterService {
	public boolean printBarcode(JSONObject data) throws InvocationTargetException {
		System.out.println("开始打印...");
		CPPLibrary clib = CPPLibrary.INSTANCE;
		System.out.println(data.toString());
		// The whole object is handed over as JSON text, and the native boolean is returned
		// unchanged.
		return clib.PrintBarcode(data.toString());
	}
	
	public int add(int a, int b) {
		System.out.println("计算两数之和");
		return CPPLibrary.INSTANCE.add(a, b);
	}
	
	public String getString(String str) {
		System.out.println("获取CSharp中的字符串");
		return CPPLibrary.INSTANCE.getString(str);
	}
	
	/**
	 * This boolean overload of add calls the native reverse, not add.
	 */
	public boolean add(boolean flag) {
		System.out.println("取反");
		return CPPLibrary.INSTANCE.reverse(flag);
	}
	
	public JSONObject printService (JSONObject data) {
		boolean printed = true;
		String code = null;
		JSONObject result = new JSONObject();
		try {
			// org.json's get throws when labName is absent, so such a request is reported as
			// "0007" and nothing is printed.
			System.out.println(data.get("labName"));
			printed = printBarcode(data);
			code = printed ? "0000" : "0007";
		} catch (Exception e) {
			code = "0007";
		}
		// code is always set by this point, since both the try and catch paths assign it.
		try {
			result.put("MSG_CODE", code);
			result.put("RESPONSE_TEXT", (code.equals("0000") ? "打印成功！" : "打印时发生错误！"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	
	public JSONArray getPrintService() {
		JSONArray result = new JSONArray();
		// Passing null flavor and attributes applies no filter, so every service is returned.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		try {
			if (services != null && services.length > 0) {
				for (PrintService pService : services) {
					result.put(new JSONObject().put("name", pService.getName())
											   .put("value", pService.getName())
							   );
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
