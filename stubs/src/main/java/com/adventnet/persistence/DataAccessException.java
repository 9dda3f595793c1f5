// Stand-in for the host framework: thrown when the store cannot do what is asked.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
	public DataAccessException(String message) {
		super(message);
	}
}
