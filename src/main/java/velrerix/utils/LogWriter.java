/*
 * FileWriter that adds a log method writing each message after the current time, formatted by the
 * default DateFormat instance, and two spaces.
 */
package velrerix.utils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class LogWriter extends FileWriter {
	public LogWriter(String fileName) throws IOException {
		super(fileName);
	}

	public LogWriter(String fileName, boolean append) throws IOException {
		super(fileName, append);
	}

	public LogWriter(File file) throws IOException {
		super(file);
	}
	
	public LogWriter(FileDescriptor fd) throws IOException {
		super(fd);
	}

	/**
	 * No line separator is appended, so each message must end with its own.
	 */
	public void log(String msg) throws IOException {
		write(DateFormat.getInstance().format(new Date(System.currentTimeMillis()))
		+"  "
		+msg);
	}
}
