/*
 * Process-wide holder for the latest error code and message, which start as 0 and an empty string.
 */
package com.dalronia.certmanager.fingerprintauth;

class LastError
{
	private int code;
	private String message;

	/**
	 * Holder-class idiom: the instance is created on the first getInstance call, and class loading
	 * makes that initialisation thread-safe.
	 */
	private static class Singleton
	{
		private static final LastError ourInstance = new LastError();
	}


	static LastError getInstance()
	{
		return LastError.Singleton.ourInstance;
	}


	private LastError()
	{
		reset();
	}


	private void reset()
	{
		setCode(0);
		setMessage("");
	}


	void set(int code, String message)
	{
		setCode(code);
		setMessage(message);
	}


	int getCode()
	{
		return code;
	}


	private void setCode(int code)
	{
		this.code = code;
	}


	String getMessage()
	{
		return message;
	}


	private void setMessage(String message)
	{
		this.message = message;
	}
}
