/*
 * Calls PrinterService against the real native library: it adds 523 and 100, negates true, then
 * sends a sample label to a printer. It has no assertions.
 */
package com.lorvetro.print.test;

import com.lorvetro.print.service.PrinterService;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

public class TestPrinterService {
	@Test
	public void test() {
		PrinterService service = new PrinterService();
		// org.json parses this leniently, accepting the unquoted keys and values. The quadrupled
		// backslashes become single ones in labName.
		String data = "{printerName:ZDesigner GK888t (EPL),labName:\"C:\\\\B&P\\\\conf\\\\mes04.lab\",barCodeList:[{SN:ABD123,LOTNO:'1235',DateTime:'201521'}]}";
		try {
			JSONObject obj = new JSONObject(
		         data);
			System.err.println(service.add(523, 100));
			System.err.println(service.add(true));
			System.out.println(service.printBarcode(obj));
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}
}
