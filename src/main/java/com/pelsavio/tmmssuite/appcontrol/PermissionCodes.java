/*
 * Maps short permission names to integer codes through a static map filled once when the class
 * loads. Each code is a group base plus an offset, with bases 100 apart from 100 to 800 and "END"
 * at 1000, so code / 100 gives the group. getCode returns null for any name not listed, including
 * fully qualified names such as android.permission.CAMERA.
 */
package com.pelsavio.tmmssuite.appcontrol;

import java.util.HashMap;

public class PermissionCodes {

	private static HashMap<String, Integer> permissionCodes = new HashMap<String, Integer>();
	
	/**
	 * The group bases are read only by the static block. Each group uses a few offsets from 0,
	 * which leaves room below the next base.
	 */
	private static int calendarGroup = 100;
	private static int contactsGroup = 200;
	private static int smsGroup = 300;
	private static int phoneGroup = 400;
	private static int bluetoothGroup = 500;
	private static int locationGroup = 600;
	private static int accountGroup = 700;
	private static int cameraGroup = 800;
	
	private static int endCode = 1000;
	
	static {
		permissionCodes.put("READ_CALENDAR", calendarGroup + 0);
		permissionCodes.put("READ_HISTORY_BOOKMARKS", calendarGroup + 1);
		permissionCodes.put("READ_PROFILE", calendarGroup + 2);
		
		permissionCodes.put("WRITE_CALENDAR", contactsGroup + 0);
		permissionCodes.put("WRITE_HISTORY_BOOKMARKS", contactsGroup + 1);
		permissionCodes.put("WRITE_CONTACTS", contactsGroup + 2);
		permissionCodes.put("WRITE_PROFILE", contactsGroup + 3);
		
		permissionCodes.put("READ_SMS", smsGroup + 0);
		permissionCodes.put("RECEIVE_SMS", smsGroup + 1);
		permissionCodes.put("RECEIVE_MMS", smsGroup + 2);
		permissionCodes.put("WRITE_SMS", smsGroup + 3);
		permissionCodes.put("RECEIVE_WAP_PUSH", smsGroup + 4);
		// For example, SEND_SMS is smsGroup 300 plus offset 5, so getCode returns 305.
		permissionCodes.put("SEND_SMS", smsGroup + 5);
		
		permissionCodes.put("CALL_PHONE", phoneGroup + 0);
		permissionCodes.put("PROCESS_OUTGOING_CALLS", phoneGroup + 1);
		permissionCodes.put("MODIFY_PHONE_STATE", phoneGroup + 2);
		permissionCodes.put("READ_PHONE_STATE", phoneGroup + 3);
		
		permissionCodes.put("BLUETOOTH", bluetoothGroup + 0);
		permissionCodes.put("BLUETOOTH_ADMIN", bluetoothGroup + 1);
		
		permissionCodes.put("ACCESS_WIFI_STATE", locationGroup + 0);
		permissionCodes.put("ACCESS_NETWORK_STATE", locationGroup + 1);
		permissionCodes.put("ACCESS_COARSE_LOCATION", locationGroup + 2);
		permissionCodes.put("ACCESS_FINE_LOCATION", locationGroup + 3);
		permissionCodes.put("ACCESS_LOCATION_EXTRA_COMMANDS", locationGroup + 4);
		permissionCodes.put("ACCESS_MOCK_LOCATION", locationGroup + 5);

		permissionCodes.put("AUTHENTICATE_ACCOUNTS", accountGroup + 0);
		permissionCodes.put("MANAGE_ACCOUNTS", accountGroup + 1);
		permissionCodes.put("USE_CREDENTIALS", accountGroup + 2);
		
		permissionCodes.put("CAMERA", cameraGroup + 0);

		permissionCodes.put("END", endCode);
	}
	
	/**
	 * Returns a boxed Integer, so unboxing the null result for an unknown name into an int throws
	 * NullPointerException.
	 */
	public static Integer getCode(String permissionName) {
		return permissionCodes.get(permissionName);
	}
	
}
