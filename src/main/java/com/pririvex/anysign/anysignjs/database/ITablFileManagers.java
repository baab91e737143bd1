package com.pririvex.anysign.anysignjs.database;

import com.pririvex.anysign.anysignjs.retrofit.DTO.File;

import java.util.ArrayList;

/**
 * Read and delete contract for the stored files table.
 */
public interface ITablFileManagers
{
	ArrayList<File> getAllData();

	boolean deleteRow(int internalId, String filePath);
}
