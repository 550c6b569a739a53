/*
 * Word list categories; ALL entries go into both name and text lists.
 */
package net.lanralor.platform.wordfilter;

public enum WordType
{
	ALL(0),			//使用于各个地方
	TEXT(1),		//内容
	NAME(2);		//名字
	
	private int type;
	WordType(int type)
	{
		this.type = type;
	}
	
	public int GetType()
	{
		return type;	
	}
}
