package com.pririvex.anysign.anysignjs.database;

import com.pririvex.anysign.anysignjs.retrofit.DTO.Scene;

import java.util.ArrayList;

/**
 * Read contract for the stored scenes table.
 */
public interface ITablScenesManagers
{
	ArrayList<Scene> getAllData();
}
