/*
 * Declares one integer constant, set to 1, and nothing else.
 */
package com.jl.foundation.constants;

public class DownloadStatus {
	public static final int test = 1;
}
