/*
 * Shared constants for the local SQLite database: the current and earlier file names, and named
 * schema version numbers 1 through 23. The fields are public static but not final, so any code can
 * reassign them at runtime.
 */
package com.talsadex.patient.Repository.Common;

public class BaseRepository {
	public static String DATABASE_NAME_OLD = "ihhpatient.sqlite";
	public static String DATABASE_NAME = "ihhpatientv2.sqlite";
	public static  int DATABASE_VERSION_ONE = 1;
	public static  int DATABASE_VERSION_TWO = 2;
	public static int DATABASE_VERSION_THREE = 3;
	public static int DATABASE_VERSION_FOUR = 4;
	public static int DATABASE_VERSION_FIVE = 5;
	public static int DATABASE_VERSION_SIX = 6;
	public static int DATABASE_VERSION_SEVEN = 7;
	public static int DATABASE_VERSION_EIGHT = 8;
	public static int DATABASE_VERSION_NINE = 9;
	public static int DATABASE_VERSION_TEN = 10;
	public static int DATABASE_VERSION_ELEVEN = 11;
	public static int DATABASE_VERSION_TWELVE = 12;
	public static int DATABASE_VERSION_THIRTEEN = 13;
	public static int DATABASE_VERSION_FOURTEEN = 14;
	public static int DATABASE_VERSION_FIFTEEN = 15;
	public static int DATABASE_VERSION_SIXTEEN = 16;
	public static int DATABASE_VERSION_SEVENTEEN = 17;
	public static int DATABASE_VERSION_EIGHTEEN = 18;
	public static int DATABASE_VERSION_NINETEEN = 19;
	public static int DATABASE_VERSION_TWENTY = 20;
	public static int DATABASE_VERSION_TWENTY_ONE = 21;
	public static int DATABASE_VERSION_TWENTY_TWO= 22;
	public static int DATABASE_VERSION_TWENTY_THREE= 23;
	/**
	 * Only this field marks the version in use. The numbered constants just name each step; here
	 * it resolves to 23.
	 */
	public static int DATABASE_VERSION =DATABASE_VERSION_TWENTY_THREE;
}
