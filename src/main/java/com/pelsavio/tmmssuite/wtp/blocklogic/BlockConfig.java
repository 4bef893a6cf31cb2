/*
 * Static lookup tables for the blocking decision: score thresholds for web reputation levels, the
 * sets of content type numbers that each parental control level blocks, and string resource ids
 * used to name block and risk types. The arrays are filled when the class is first loaded and are
 * read by index elsewhere. WtpBlockCheckerImpl picks a threshold or a type list by level and scans
 * it, so nothing here has behaviour of its own.
 */
package com.pelsavio.tmmssuite.wtp.blocklogic;

import com.pelsavio.tmmssuite.R;

public class BlockConfig {
	
	/**
	 * Indexed by web reputation level 0 to 2. A score at or below the entry is blocked, so level 0
	 * blocks scores up to 50 and level 2 blocks scores up to 80, which makes each higher level
	 * stricter. A level outside 0 to 2 is rejected before this array is read.
	 */
	public static final int[] scoreLevels = {50, 65, 80};
	/**
	 * Type numbers blocked at parental control level 0. Order does not matter because the checker
	 * scans the whole array for an equal value, and a duplicate entry would be harmless.
	 */
	public static final int[] parentControlTypes0 = {
		1, 3, 4, 5, 6, 16, 14, 39, 62, 82, 75, 74, 78, 79, 81, 84, 85
	};
	
	/**
	 * Level 1 list. It contains every type of level 0 plus more, so raising the level from 0 to 1
	 * only adds blocked types and never removes one.
	 */
	public static final int[] parentControlTypes1 = {
		1, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 25, 26, 30, 35, 39, 44, 62, 63, 76, 82, 75, 74,
		78, 79, 81, 84, 85
	};
	
	/**
	 * Level 2 list, which contains every type of level 1. Every number in the three lists falls
	 * inside the 96 slots of blockTypeNames.
	 */
	public static final int[] parentControlTypes2 = {
		1, 3, 4, 5, 6, 8, 9, 11, 14, 15, 16, 22, 24, 23, 25, 26, 30, 33, 35, 42, 47, 39, 43,
		44, 45, 48, 50, 51, 52, 53, 55, 56, 57, 58, 59, 62, 63, 69, 70, 71, 76, 82, 88, 75, 74, 78, 79, 81, 84, 85,
		77, 80, 83
	};
	
	//Block type names
	public static int[] blockTypeNames = new int[96];
	/**
	 * Holds four risk type name ids, but the array is allocated in the static block below, so it
	 * is null only until class initialization finishes.
	 */
	public static int[] riskTypeNames;
	static {
		// Each slot holds an Android string resource id, not text, so a caller needs a Context to
		// turn blockTypeNames[n] into a name. Slot n corresponds to block type number n, and every
		// one of the 96 slots, from 0 to 95, is filled.
		blockTypeNames[0] = R.string.block_type_name_0;
		blockTypeNames[1] = R.string.block_type_name_1;
		blockTypeNames[2] = R.string.block_type_name_2;
		blockTypeNames[3] = R.string.block_type_name_3;
		blockTypeNames[4] = R.string.block_type_name_4;
		blockTypeNames[5] = R.string.block_type_name_5;
		blockTypeNames[6] = R.string.block_type_name_6;
		blockTypeNames[7] = R.string.block_type_name_7;
		blockTypeNames[8] = R.string.block_type_name_8;
		blockTypeNames[9] = R.string.block_type_name_9;
		blockTypeNames[10] = R.string.block_type_name_10;
		blockTypeNames[11] = R.string.block_type_name_11;
		blockTypeNames[12] = R.string.block_type_name_12;
		blockTypeNames[13] = R.string.block_type_name_13;
		blockTypeNames[14] = R.string.block_type_name_14;
		blockTypeNames[15] = R.string.block_type_name_15;
		blockTypeNames[16] = R.string.block_type_name_16;
		blockTypeNames[17] = R.string.block_type_name_17;
		blockTypeNames[18] = R.string.block_type_name_18;
		blockTypeNames[19] = R.string.block_type_name_19;
		blockTypeNames[20] = R.string.block_type_name_20;
		blockTypeNames[21] = R.string.block_type_name_21;
		blockTypeNames[22] = R.string.block_type_name_22;
		blockTypeNames[23] = R.string.block_type_name_23;
		blockTypeNames[24] = R.string.block_type_name_24;
		blockTypeNames[25] = R.string.block_type_name_25;
		blockTypeNames[26] = R.string.block_type_name_26;
		blockTypeNames[27] = R.string.block_type_name_27;
		blockTypeNames[28] = R.string.block_type_name_28;
		blockTypeNames[29] = R.string.block_type_name_29;
		blockTypeNames[30] = R.string.block_type_name_30;
		blockTypeNames[31] = R.string.block_type_name_31;
		blockTypeNames[32] = R.string.block_type_name_32;
		blockTypeNames[33] = R.string.block_type_name_33;
		blockTypeNames[34] = R.string.block_type_name_34;
		blockTypeNames[35] = R.string.block_type_name_35;
		blockTypeNames[36] = R.string.block_type_name_36;
		blockTypeNames[37] = R.string.block_type_name_37;
		blockTypeNames[38] = R.string.block_type_name_38;
		blockTypeNames[39] = R.string.block_type_name_39;
		blockTypeNames[40] = R.string.block_type_name_40;
		blockTypeNames[41] = R.string.block_type_name_41;
		blockTypeNames[42] = R.string.block_type_name_42;
		blockTypeNames[43] = R.string.block_type_name_43;
		blockTypeNames[44] = R.string.block_type_name_44;
		blockTypeNames[45] = R.string.block_type_name_45;
		blockTypeNames[46] = R.string.block_type_name_46;
		blockTypeNames[47] = R.string.block_type_name_47;
		blockTypeNames[48] = R.string.block_type_name_48;
		blockTypeNames[49] = R.string.block_type_name_49;
		blockTypeNames[50] = R.string.block_type_name_50;
		blockTypeNames[51] = R.string.block_type_name_51;
		blockTypeNames[52] = R.string.block_type_name_52;
		blockTypeNames[53] = R.string.block_type_name_53;
		blockTypeNames[54] = R.string.block_type_name_54;
		blockTypeNames[55] = R.string.block_type_name_55;
		blockTypeNames[56] = R.string.block_type_name_56;
		blockTypeNames[57] = R.string.block_type_name_57;
		blockTypeNames[58] = R.string.block_type_name_58;
		blockTypeNames[59] = R.string.block_type_name_59;
		blockTypeNames[60] = R.string.block_type_name_60;
		blockTypeNames[61] = R.string.block_type_name_61;
		blockTypeNames[62] = R.string.block_type_name_62;
		blockTypeNames[63] = R.string.block_type_name_63;
		blockTypeNames[64] = R.string.block_type_name_64;
		blockTypeNames[65] = R.string.block_type_name_65;
		blockTypeNames[66] = R.string.block_type_name_66;
		blockTypeNames[67] = R.string.block_type_name_67;
		blockTypeNames[68] = R.string.block_type_name_68;
		blockTypeNames[69] = R.string.block_type_name_69;
		blockTypeNames[70] = R.string.block_type_name_70;
		blockTypeNames[71] = R.string.block_type_name_71;
		blockTypeNames[72] = R.string.block_type_name_72;
		blockTypeNames[73] = R.string.block_type_name_73;
		blockTypeNames[74] = R.string.block_type_name_74;
		blockTypeNames[75] = R.string.block_type_name_75;
		blockTypeNames[76] = R.string.block_type_name_76;
		blockTypeNames[77] = R.string.block_type_name_77;
		blockTypeNames[78] = R.string.block_type_name_78;
		blockTypeNames[79] = R.string.block_type_name_79;
		blockTypeNames[80] = R.string.block_type_name_80;
		blockTypeNames[81] = R.string.block_type_name_81;
		blockTypeNames[82] = R.string.block_type_name_82;
		blockTypeNames[83] = R.string.block_type_name_83;
		blockTypeNames[84] = R.string.block_type_name_84;
		blockTypeNames[85] = R.string.block_type_name_85;
		blockTypeNames[86] = R.string.block_type_name_86;
		blockTypeNames[87] = R.string.block_type_name_87;
		blockTypeNames[88] = R.string.block_type_name_88;
		blockTypeNames[89] = R.string.block_type_name_89;
		blockTypeNames[90] = R.string.block_type_name_90;
		blockTypeNames[91] = R.string.block_type_name_91;
		blockTypeNames[92] = R.string.block_type_name_92;
		blockTypeNames[93] = R.string.block_type_name_93;
		blockTypeNames[94] = R.string.block_type_name_94;
		blockTypeNames[95] = R.string.block_type_name_95;
		// Sized to exactly four, so any risk type index outside 0 to 3 throws
		// ArrayIndexOutOfBoundsException.
		riskTypeNames = new int[4];
		riskTypeNames[0] = R.string.risk_type_name_0;
		riskTypeNames[1] = R.string.risk_type_name_1;
		riskTypeNames[2] = R.string.risk_type_name_2;
		riskTypeNames[3] = R.string.risk_type_name_3;
	}
}
