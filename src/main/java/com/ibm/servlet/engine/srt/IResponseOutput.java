package com.ibm.servlet.engine.srt;

/**
 * Tells which output of a response a servlet has taken.
 */
public interface IResponseOutput {
	public boolean writerObtained();

	public boolean outputStreamObtained();
}
