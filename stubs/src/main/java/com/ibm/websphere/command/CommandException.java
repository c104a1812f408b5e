// Stand-in for the command framework's exception (com.ibm.websphere.command.CommandException).
package com.ibm.websphere.command;

public class CommandException extends Exception {

	public CommandException() {
		super();
	}

	public CommandException(String message) {
		super(message);
	}
}
