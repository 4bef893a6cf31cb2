/*
 * Creates the exception or block list object for a numeric list type given at construction. Type 0
 * yields a WrsExceptionList, 1 a PcExceptionList, 2 a WrsBlackList and 3 a PcBlackList, each built
 * with the stored Context. A static map links the same four numbers to string resources.
 */
package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.wtp.db.ExceptionList;
import com.pelsavio.tmmssuite.wtp.db.PcBlackList;
import com.pelsavio.tmmssuite.wtp.db.PcExceptionList;
import com.pelsavio.tmmssuite.wtp.db.WrsBlackList;
import com.pelsavio.tmmssuite.wtp.db.WrsExceptionList;

import java.util.HashMap;
import java.util.Map;

public class ExceptionListFactory
{

	/**
	 * Keyed by the list type numbers used in createExceptionList, each mapped to a string resource
	 * id. Insertion order does not matter in a HashMap.
	 */
	private static Map<Integer, Integer> stringResIds = new HashMap<Integer, Integer>();
	static
	{
		stringResIds.put(0, R.string.wtp_aplist);
		stringResIds.put(2, R.string.wtp_bklist);
		stringResIds.put(1, R.string.pc_aplist);
		stringResIds.put(3, R.string.pc_bklist);
	}

	private int listType;
	private Context context;

	public ExceptionListFactory(int listType, Context context)
	{
		super();
		this.listType = listType;
		this.context = context;
	}

	public ExceptionList createExceptionList()
	{
		ExceptionList exceptionList = null;
		// Builds a new object on every call. Any type other than 0 to 3 returns null.
		if (this.listType == 0)
		{
			exceptionList = new WrsExceptionList(context);
		}
		else if (this.listType == 1)
		{
			exceptionList = new PcExceptionList(context);
		}
		else if (this.listType == 2)
		{
			exceptionList = new WrsBlackList(context);
		}
		else if (this.listType == 3)
		{
			exceptionList = new PcBlackList(context);
		}
		return exceptionList;
	}
}
