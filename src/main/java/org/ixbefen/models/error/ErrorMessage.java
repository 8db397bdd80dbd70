package org.ixbefen.models.error;

import java.util.ArrayList;
import java.util.List;

/**
 * Class containing a list of Error
 */
public class ErrorMessage
{
	/**
	 * Starts as an empty list rather than null.
	 */
	private List<Error> errors; 
	
	public ErrorMessage()
	{
		errors = new ArrayList<Error>();
	}
}
