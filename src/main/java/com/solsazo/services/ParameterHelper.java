/*
 * Public fields with no behavior, for carrying several values together.
 */
package com.solsazo.services;

public class ParameterHelper
{
	public int pos;
	public boolean isSuccess;
	public String listName;
	public String displayMessage;
	public String listId;
	public String listContent;
	public String fileName;
	
	
}
