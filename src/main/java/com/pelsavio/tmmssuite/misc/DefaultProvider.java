package com.pelsavio.tmmssuite.misc;

public class DefaultProvider {
	public static int getCode(){
		return 0;
	}
}
