package com.ibm.servlet.jsp.http.pagecompile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * File helpers of the page-compile class loaders.
 */
public class FileUtils
{
	public static byte[] readFileBytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}
}
