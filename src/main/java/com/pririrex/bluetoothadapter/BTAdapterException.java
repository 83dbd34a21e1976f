package com.pririrex.bluetoothadapter;

public class BTAdapterException extends Exception {
	/**
	 * This exception class is used to denote an exceptional case in the
	 * bluetooth adapter, check message for more details
	 */

	private static final long	serialVersionUID	= 1L;

	public BTAdapterException(String message)
	{
		super(message);
	}
}
