/*
 * Holds one read result: the received bytes, and a size field that carries either their count or a
 * result code.
 */
package com.pririrex.bluetoothadapter;

public class BTData
{
	int size;
	byte[] data;

	public BTData()
	{
	}

	public final int getBTDataSize()
	{
		return this.size;
	}
	public final byte[] getBTDataBytes()
	{
		return this.data;
	}

	public void setBTDataSize(int inSize)
	{
		size = inSize;
	}

	public void setBTDataBytes(byte[] inbuff)
	{
		data = inbuff;
	}
}
