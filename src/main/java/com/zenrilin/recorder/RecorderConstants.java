/*
 * Holds only static final fields and no methods: numeric codes, filesystem paths and file names
 * shared by the recorder. Most int constants sit in numbered groups whose names embed their own
 * value, and many groups reuse the same small numbers, so nothing in the type stops one group's
 * value from being passed where another's is expected. Literal ints and strings are compile-time
 * constants that Java copies into every class that reads them, so a changed value takes effect
 * there only after those classes are recompiled. The paths built with File.separator are not
 * compile-time constants: they are computed when this class initializes, in declaration order, and
 * serverConfigPath relies on that order.
 */
package com.zenrilin.recorder;

import java.io.File;

/**
 * Application-wide constants: numeric codes, data paths and file names.
 */
public class RecorderConstants {
	/**
	 * A string literal of eight '0' characters, so its length is 8; being a compile-time constant,
	 * it is inlined into each class that uses it.
	 */
	public final static String zeroPaddedId = "00000000";

	/**
	 * Each VALUE_ name spells out its own number, so changing a value without renaming the field
	 * would leave the name stating a number the field no longer holds.
	 */
	public static final int VALUE_1000 = 1000;
	public static final int VALUE_120 = 120;
	public static final int VALUE_20 = 20;

	/**
	 * GROUP1 runs 0 to 3 with no gaps, and GROUP2_1, GROUP3_1 and others are also 1, so an int
	 * alone cannot show which group it came from.
	 */
	public static final int GROUP1_0 = 0;
	public static final int GROUP1_1 = 1;
	public static final int GROUP1_2 = 2;
	public static final int GROUP1_3 = 3;

	public static final int GROUP2_0 = 0;
	public static final int GROUP2_1 = 1;
	public static final int GROUP2_2 = 2;

	/**
	 * Holds the same 50 as GROUP6_50 below, but the two are separate fields, so changing one
	 * leaves the other at 50.
	 */
	public static final int VALUE_50 = 50;

	public static final int GROUP3_0 = 0;
	public static final int GROUP3_1 = 1;

	public static final int GROUP4_0 = 0;
	public static final int GROUP4_1 = 1;

	/**
	 * 9999 is the largest number with four decimal digits; adding 1 gives 10000, which needs five.
	 */
	public static final int VALUE_9999 = 9999;

	public static final int GROUP5_0 = 0;
	public static final int GROUP5_1 = 1;
	public static final int GROUP5_2 = 2;

	/**
	 * GROUP6 is not contiguous: 50, then 60 and 61, so a range test from 50 to 61 would also
	 * accept 51 to 59, which no constant here names.
	 */
	public static final int GROUP6_50 = 50;
	public static final int GROUP6_60 = 60;
	public static final int GROUP6_61 = 61;

	public static final int GROUP7_0 = 0;
	public static final int GROUP7_1 = 1;
	public static final int GROUP7_2 = 2;
	public static final int GROUP7_3 = 3;

	public static final int VALUE_6 = 6;
	public static final int VALUE_31 = 31;

	/**
	 * GROUP8 starts at 1 rather than 0, so a zero, such as an unset int field, matches none of its
	 * five constants.
	 */
	public static final int GROUP8_1 = 1;
	public static final int GROUP8_2 = 2;
	public static final int GROUP8_3 = 3;
	public static final int GROUP8_4 = 4;
	public static final int GROUP8_5 = 5;

	// 0x02000000 and 0x03000000
	public static final int GROUP9_33554432 = 33554432;
	/**
	 * The two GROUP9 values differ by exactly 16777216 (0x01000000): this one has bit 24 set as
	 * well as the bit 25 that GROUP9_33554432 has alone.
	 */
	public static final int GROUP9_50331648 = 50331648;

	public static final int GROUP10_0 = 0;
	public static final int GROUP10_1 = 1;
	public static final int GROUP10_2 = 2;

	public static final int GROUP11_0 = 0;
	public static final int GROUP11_1 = 1;
	public static final int GROUP11_2 = 2;

	/**
	 * GROUP12 and GROUP13 both run 0 to 3, value for value, so the same int fits either.
	 */
	public static final int GROUP12_0 = 0;
	public static final int GROUP12_1 = 1;
	public static final int GROUP12_2 = 2;
	public static final int GROUP12_3 = 3;

	public static final int GROUP13_0 = 0;
	public static final int GROUP13_1 = 1;
	public static final int GROUP13_2 = 2;
	public static final int GROUP13_3 = 3;

	public static final int GROUP14_0 = 0;
	public static final int GROUP14_1 = 1;
	public static final int GROUP14_2 = 2;

	public static final int GROUP15_0 = 0;
	public static final int GROUP15_1 = 1;
	public static final int GROUP15_2 = 2;
	public static final int GROUP15_3 = 3;

	/**
	 * GROUP16 is the widest of the zero-based runs, six values from 0 to 5.
	 */
	public static final int GROUP16_0 = 0;
	public static final int GROUP16_1 = 1;
	public static final int GROUP16_2 = 2;
	public static final int GROUP16_3 = 3;
	public static final int GROUP16_4 = 4;
	public static final int GROUP16_5 = 5;

	// Character codes
	public static final int GROUP17_CHAR_0 = 48;
	/**
	 * Each GROUP17 and GROUP18 value is the ASCII code of the character in its name, for example
	 * 80 for 'P' and 65 for 'A'; comparing one with a char works because Java widens the char to
	 * its int code.
	 */
	public static final int GROUP17_CHAR_P = 80;
	public static final int GROUP17_CHAR_A = 65;
	public static final int GROUP17_CHAR_S = 83;

	/**
	 * GROUP18_CHAR_0, GROUP18_CHAR_P and GROUP18_CHAR_S repeat GROUP17's 48, 80 and 83, so the two
	 * groups overlap by value in those three characters.
	 */
	public static final int GROUP18_CHAR_0 = 48;
	public static final int GROUP18_CHAR_C = 67;
	public static final int GROUP18_CHAR_I = 73;
	public static final int GROUP18_CHAR_P = 80;
	public static final int GROUP18_CHAR_D = 68;
	public static final int GROUP18_CHAR_V = 86;
	public static final int GROUP18_CHAR_S = 83;
	public static final int GROUP18_CHAR_R = 82;
	public static final int GROUP18_CHAR_B = 66;
	public static final int GROUP18_CHAR_T = 84;

	public static final int GROUP19_0 = 0;
	public static final int GROUP19_1 = 1;
	public static final int GROUP19_2 = 2;
	public static final int GROUP19_3 = 3;
	public static final int GROUP19_4 = 4;

	/**
	 * Apart from 0, GROUP20 steps by 1000 from 1001, giving 1001, 2001, 3001 and 4001: the
	 * thousands digit goes from 1 to 4 while the last three digits stay 001.
	 */
	public static final int GROUP20_0 = 0;
	public static final int GROUP20_1001 = 1001;
	public static final int GROUP20_2001 = 2001;
	public static final int GROUP20_3001 = 3001;
	public static final int GROUP20_4001 = 4001;

	public static final int GROUP21_1 = 1;
	public static final int GROUP21_2 = 2;
	public static final int GROUP21_3 = 3;
	public static final int GROUP21_4 = 4;
	public static final int GROUP21_5 = 5;

	/**
	 * CODE_ values are sparse: runs such as 1 to 15, 21 to 26 and 31 to 36 leave gaps like 16 to
	 * 20, and since each name carries its value, a new code fits only in a gap not yet named.
	 */
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;
	public static final int CODE_13 = 13;
	public static final int CODE_14 = 14;
	public static final int CODE_15 = 15;
	public static final int CODE_21 = 21;
	public static final int CODE_22 = 22;
	public static final int CODE_23 = 23;
	public static final int CODE_24 = 24;
	public static final int CODE_25 = 25;
	public static final int CODE_26 = 26;
	public static final int CODE_31 = 31;
	public static final int CODE_32 = 32;
	public static final int CODE_33 = 33;
	public static final int CODE_34 = 34;
	public static final int CODE_35 = 35;
	public static final int CODE_36 = 36;
	public static final int CODE_41 = 41;
	public static final int CODE_42 = 42;
	public static final int CODE_43 = 43;
	public static final int CODE_44 = 44;
	public static final int CODE_51 = 51;
	public static final int CODE_52 = 52;
	public static final int CODE_53 = 53;
	public static final int CODE_54 = 54;
	public static final int CODE_55 = 55;
	public static final int CODE_56 = 56;
	public static final int CODE_57 = 57;
	public static final int CODE_61 = 61;
	public static final int CODE_62 = 62;
	public static final int CODE_63 = 63;
	public static final int CODE_64 = 64;
	public static final int CODE_65 = 65;
	public static final int CODE_66 = 66;
	public static final int CODE_71 = 71;
	public static final int CODE_72 = 72;
	public static final int CODE_73 = 73;
	public static final int CODE_74 = 74;
	public static final int CODE_75 = 75;
	public static final int CODE_76 = 76;
	public static final int CODE_77 = 77;
	public static final int CODE_78 = 78;
	public static final int CODE_79 = 79;
	public static final int CODE_81 = 81;
	public static final int CODE_91 = 91;
	public static final int CODE_92 = 92;
	public static final int CODE_93 = 93;
	public static final int CODE_94 = 94;
	public static final int CODE_95 = 95;
	public static final int CODE_100 = 100;
	public static final int CODE_101 = 101;
	public static final int CODE_102 = 102;
	public static final int CODE_103 = 103;
	public static final int CODE_104 = 104;
	public static final int CODE_111 = 111;
	public static final int CODE_112 = 112;
	public static final int CODE_113 = 113;
	public static final int CODE_114 = 114;
	public static final int CODE_115 = 115;
	public static final int CODE_116 = 116;
	public static final int CODE_117 = 117;
	public static final int CODE_118 = 118;
	public static final int CODE_141 = 141;
	public static final int CODE_145 = 145;
	public static final int CODE_146 = 146;
	public static final int CODE_147 = 147;
	public static final int CODE_148 = 148;
	public static final int CODE_151 = 151;
	public static final int CODE_152 = 152;
	public static final int CODE_153 = 153;
	public static final int CODE_154 = 154;
	public static final int CODE_155 = 155;
	public static final int CODE_159 = 159;
	public static final int CODE_161 = 161;
	public static final int CODE_162 = 162;
	/**
	 * CODE_199 stands alone between the 160s and the run that starts at 201, with no neighbours on
	 * either side.
	 */
	public static final int CODE_199 = 199;
	public static final int CODE_201 = 201;
	public static final int CODE_202 = 202;
	public static final int CODE_203 = 203;
	public static final int CODE_204 = 204;
	public static final int CODE_205 = 205;
	public static final int CODE_206 = 206;
	public static final int CODE_207 = 207;
	public static final int CODE_208 = 208;
	public static final int CODE_209 = 209;
	public static final int CODE_210 = 210;
	public static final int CODE_211 = 211;
	public static final int CODE_212 = 212;
	public static final int CODE_213 = 213;
	public static final int CODE_214 = 214;
	public static final int CODE_215 = 215;
	public static final int CODE_216 = 216;
	public static final int CODE_217 = 217;
	public static final int CODE_218 = 218;
	public static final int CODE_219 = 219;
	public static final int CODE_220 = 220;
	public static final int CODE_221 = 221;
	public static final int CODE_222 = 222;
	public static final int CODE_223 = 223;
	public static final int CODE_224 = 224;
	public static final int CODE_225 = 225;
	public static final int CODE_226 = 226;
	public static final int CODE_227 = 227;
	public static final int CODE_228 = 228;
	public static final int CODE_229 = 229;
	public static final int CODE_231 = 231;
	public static final int CODE_232 = 232;
	public static final int CODE_233 = 233;
	public static final int CODE_234 = 234;
	public static final int CODE_241 = 241;
	public static final int CODE_242 = 242;
	public static final int CODE_243 = 243;
	public static final int CODE_251 = 251;
	public static final int CODE_252 = 252;
	public static final int CODE_253 = 253;
	public static final int CODE_254 = 254;
	public static final int CODE_281 = 281;
	public static final int CODE_282 = 282;
	/**
	 * CODE_2001 holds the same value as GROUP20_2001 above, so once passed as an int the two
	 * cannot be told apart.
	 */
	public static final int CODE_2001 = 2001;
	public static final int CODE_2002 = 2002;
	public static final int CODE_2003 = 2003;
	public static final int CODE_2004 = 2004;
	public static final int CODE_2005 = 2005;
	public static final int CODE_2011 = 2011;
	public static final int CODE_2012 = 2012;
	public static final int CODE_2013 = 2013;
	public static final int CODE_2014 = 2014;
	public static final int CODE_2015 = 2015;
	public static final int CODE_2041 = 2041;
	public static final int CODE_2061 = 2061;
	public static final int CODE_2062 = 2062;
	public static final int CODE_2063 = 2063;
	public static final int CODE_2064 = 2064;
	public static final int CODE_2065 = 2065;
	public static final int CODE_2081 = 2081;

	public static final int GROUP22_1 = 1;
	public static final int GROUP22_2 = 2;

	/**
	 * GROUP23 falls into three runs split by the tens digit: 1 to 6, then 11 and 12, then 21 to
	 * 24.
	 */
	public static final int GROUP23_1 = 1;
	public static final int GROUP23_2 = 2;
	public static final int GROUP23_3 = 3;
	public static final int GROUP23_4 = 4;
	public static final int GROUP23_5 = 5;
	public static final int GROUP23_6 = 6;
	public static final int GROUP23_11 = 11;
	public static final int GROUP23_12 = 12;
	public static final int GROUP23_21 = 21;
	public static final int GROUP23_22 = 22;
	public static final int GROUP23_23 = 23;
	public static final int GROUP23_24 = 24;

	/**
	 * GROUP24 follows the same pattern with tens digits 0 to 5, each run restarting at 1, for
	 * example 11 to 14 and then 21 to 23.
	 */
	public static final int GROUP24_1 = 1;
	public static final int GROUP24_2 = 2;
	public static final int GROUP24_3 = 3;
	public static final int GROUP24_4 = 4;
	public static final int GROUP24_11 = 11;
	public static final int GROUP24_12 = 12;
	public static final int GROUP24_13 = 13;
	public static final int GROUP24_14 = 14;
	public static final int GROUP24_21 = 21;
	public static final int GROUP24_22 = 22;
	public static final int GROUP24_23 = 23;
	public static final int GROUP24_31 = 31;
	public static final int GROUP24_32 = 32;
	public static final int GROUP24_41 = 41;
	public static final int GROUP24_42 = 42;
	public static final int GROUP24_43 = 43;
	public static final int GROUP24_44 = 44;
	public static final int GROUP24_45 = 45;
	public static final int GROUP24_51 = 51;
	public static final int GROUP24_52 = 52;

	/**
	 * GROUP25 starts at -1, one below its 0 to 7 run, so a test for values from 0 upward leaves -1
	 * out.
	 */
	public static final int GROUP25_MINUS_1 = -1;
	public static final int GROUP25_0 = 0;
	public static final int GROUP25_1 = 1;
	public static final int GROUP25_2 = 2;
	public static final int GROUP25_3 = 3;
	public static final int GROUP25_4 = 4;
	public static final int GROUP25_5 = 5;
	public static final int GROUP25_6 = 6;
	public static final int GROUP25_7 = 7;

	/**
	 * GROUP26 spans 1 to 201 in short runs grouped by tens, such as 21 to 27 and 61 to 66, with
	 * 121 and 201 standing alone.
	 */
	public static final int GROUP26_1 = 1;
	public static final int GROUP26_2 = 2;
	public static final int GROUP26_3 = 3;
	public static final int GROUP26_4 = 4;
	public static final int GROUP26_5 = 5;
	public static final int GROUP26_6 = 6;
	public static final int GROUP26_7 = 7;
	public static final int GROUP26_8 = 8;
	public static final int GROUP26_9 = 9;
	public static final int GROUP26_10 = 10;
	public static final int GROUP26_11 = 11;
	public static final int GROUP26_21 = 21;
	public static final int GROUP26_22 = 22;
	public static final int GROUP26_23 = 23;
	public static final int GROUP26_24 = 24;
	public static final int GROUP26_25 = 25;
	public static final int GROUP26_26 = 26;
	public static final int GROUP26_27 = 27;
	public static final int GROUP26_41 = 41;
	public static final int GROUP26_42 = 42;
	public static final int GROUP26_43 = 43;
	public static final int GROUP26_51 = 51;
	public static final int GROUP26_52 = 52;
	public static final int GROUP26_53 = 53;
	public static final int GROUP26_61 = 61;
	public static final int GROUP26_62 = 62;
	public static final int GROUP26_63 = 63;
	public static final int GROUP26_64 = 64;
	public static final int GROUP26_65 = 65;
	public static final int GROUP26_66 = 66;
	public static final int GROUP26_91 = 91;
	public static final int GROUP26_92 = 92;
	public static final int GROUP26_101 = 101;
	public static final int GROUP26_102 = 102;
	public static final int GROUP26_111 = 111;
	public static final int GROUP26_112 = 112;
	public static final int GROUP26_113 = 113;
	public static final int GROUP26_114 = 114;
	public static final int GROUP26_115 = 115;
	public static final int GROUP26_116 = 116;
	public static final int GROUP26_121 = 121;
	public static final int GROUP26_201 = 201;

	/**
	 * GROUP27 shares its first nine values, -1 to 7, with GROUP25, then adds 20 and 21.
	 */
	public static final int GROUP27_MINUS_1 = -1;
	public static final int GROUP27_0 = 0;
	public static final int GROUP27_1 = 1;
	public static final int GROUP27_2 = 2;
	public static final int GROUP27_3 = 3;
	public static final int GROUP27_4 = 4;
	public static final int GROUP27_5 = 5;
	public static final int GROUP27_6 = 6;
	public static final int GROUP27_7 = 7;
	public static final int GROUP27_20 = 20;
	public static final int GROUP27_21 = 21;

	/**
	 * Five of these seven are -1 and only GROUP28_1 is -2, so code comparing values cannot tell
	 * the -1 ones apart, and a switch using two of them as case labels will not compile.
	 */
	public static final int GROUP28_0 = -1;
	public static final int GROUP28_1 = -2;
	public static final int GROUP28_2 = -1;
	public static final int GROUP28_3 = -1;
	public static final int GROUP28_4 = -1;
	public static final int GROUP28_5 = -1;
	public static final int GROUP28_6 = -1;

	/**
	 * GROUP29 again uses the tens digit for runs: 1 and 2, 11 and 12, 21 to 23, then 31.
	 */
	public static final int GROUP29_1 = 1;
	public static final int GROUP29_2 = 2;
	public static final int GROUP29_11 = 11;
	public static final int GROUP29_12 = 12;
	public static final int GROUP29_21 = 21;
	public static final int GROUP29_22 = 22;
	public static final int GROUP29_23 = 23;
	public static final int GROUP29_31 = 31;

		/**
		 * File.separator joins only "/data" to the rest, whose own slashes are written as "/". On
		 * Android the separator is "/", giving
		 * "/data/data/com.zenrilin.recorder/files/BBRecNormal".
		 */
		public static final String normalDataDirPath = "/data" + File.separator
				+ "data/com.zenrilin.recorder/files/BBRecNormal";
		/**
		 * Built the same way as normalDataDirPath, with BBRecServer as the last folder, giving
		 * "/data/data/com.zenrilin.recorder/files/BBRecServer" on Android; it is set at class
		 * initialization, not inlined.
		 */
		public static final String serverDataDirPath = "/data" + File.separator
			+ "data/com.zenrilin.recorder/files/BBRecServer";

	/**
	 * These absolute paths are plain literals, unlike the File.separator paths, so they are
	 * compile-time constants and are inlined into callers.
	 */
	public final static String localTmpDirPath = "/data/local/tmp";
	public final static String systemLibDirPath = "/system/lib";
	/**
	 * Android keeps 64-bit system libraries here, next to /system/lib for 32-bit ones.
	 */
	public final static String systemLib64DirPath = "/system/lib64";
	/**
	 * A full file name with the "lib" prefix and ".so" suffix; System.loadLibrary adds both
	 * itself, so this form matches a path joined with a directory such as systemLibDirPath.
	 */
	public final static String mp3LameLibFileName = "libbbmp3lame.so";

		/**
		 * Same form; on Android it resolves to the absolute
		 * "/data/data/com.zenrilin.recorder/rec", unlike the relative recSubPath below.
		 */
		public static final String recDataPath = "/data" + File.separator
			+ "data/com.zenrilin.recorder/rec";

	/**
	 * Relative, with no leading slash, so it names a location only once resolved against a base
	 * directory, unlike recDataPath.
	 */
	public final static String recSubPath = "com.zenrilin.recorder/rec";
	/**
	 * Same relative form as recSubPath, with log instead of rec as the last folder.
	 */
	public final static String logSubPath = "com.zenrilin.recorder/log";
	
	// Files
	public final static String tmpSubPath = "com.zenrilin.recorder/tmp";
	/**
	 * The file-name fields from here on hold bare names with no directory part; each names a file
	 * only once joined with a directory path.
	 */
	public final static String cdJetFileName = "zenrilin_cd.jet";
	public final static String rcJetFileName = "zenrilin_rc.jet";
	public final static String zenrilinNpFileName = "zenrilin_np.dat";
	public final static String hardwareLogsZipFileName = "hardware_logs.zip";
	public final static String hardwareDlFileName = "hardware_dl.dat";
	public final static String hardwareCpFileName = "hardware_cp.dat";
	public final static String hardwareRmFileName = "hardware_rm.dat";
	public final static String hardwareIcFileName = "hardware_ic.dat";
	public final static String hardwareRcFileName = "hardware_rc.dat";
	/**
	 * The two hardware_ch files share their base name and differ only in the extension's last
	 * character, da1 against da2.
	 */
	public final static String hardwareCh1FileName = "hardware_ch.da1";
	public final static String hardwareCh2FileName = "hardware_ch.da2";
	public final static String hardwareApFileName = "hardware_ap.dat";
	public final static String hardwareNpFileName = "hardware_np.dat";
	public final static String hardwareRpFileName = "hardware_rp.dat";
	public final static String hardwareCfFileName = "hardware_cf.dat";
	public final static String hardwareAlFileName = "hardware_al.dat";
	/**
	 * Static fields initialize in textual order, so serverDataDirPath must stay declared above
	 * this; read before it is set, it would be null and give "null/bbrecserver.cfg". On Android
	 * the result is "/data/data/com.zenrilin.recorder/files/BBRecServer/bbrecserver.cfg".
	 */
	public final static String serverConfigPath = RecorderConstants.serverDataDirPath
		+ File.separator + "bbrecserver.cfg";

	// rw-rw-r--
	public static final String defaultFilePermissions = "0664";
	
	/**
	 * A plain string with no slash or extension, unlike the file names around it.
	 */
	public static final String builtInFilesCopiedMarker = "built-in_files_copied";

	/**
	 * These four hardware_lg files share one base name and differ only in their extension: dat,
	 * rot, tst and sta.
	 */
	public final static String hardwareLgDatFileName = "hardware_lg.dat";
	public final static String hardwareLgRotFileName = "hardware_lg.rot";
	public final static String hardwareLgTstFileName = "hardware_lg.tst";
	public final static String hardwareLgStaFileName = "hardware_lg.sta";
	
	/**
	 * A bare name ending in .cfr, unlike serverConfigPath, which is a full path ending in .cfg.
	 */
	public final static String recorderConfigFileName = "zenrilin_recorder.cfr";

	/**
	 * GROUP30 closes the class with another 0 to 2 run, the same values as GROUP2, GROUP5 and
	 * others.
	 */
	public static final int GROUP30_0 = 0;
	public static final int GROUP30_1 = 1;
	public static final int GROUP30_2 = 2;
}
