package com.pririvex.anysign.anysignjs.database.managers;

import com.pririvex.anysign.anysignjs.database.models.CommonTableHelper;

public class CommonManager
{
	/**
	 * Fixed at construction. Each subclass casts it to its own model type.
	 */
	protected final CommonTableHelper table;

	public CommonManager(CommonTableHelper table)
	{
		this.table = table;
	}
}
