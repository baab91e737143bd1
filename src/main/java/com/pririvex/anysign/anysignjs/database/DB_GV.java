package com.pririvex.anysign.anysignjs.database;

public class DB_GV
{
	/**
	 * File name of the app's SQLite database.
	 */
	public static String DB_NAME = "anysign.sqlite";
}
