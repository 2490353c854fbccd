// Stand-in for the ad SDK's AdRequest: a plain request with the error codes a failed load reports.
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL
	}
}
