/*
 * Carries two credential counts, the existing number and the most that may still be added, as
 * boxed Integers stored without checks, so either may be null.
 */
package com.mividex.authenticatorsdk.ctap;

public class CredentialsMetadata {
	private final Integer existingCount;
	private final Integer maxPossibleRemainingCount;

	public CredentialsMetadata(Integer existingCount, Integer maxPossibleRemainingCount) {
		this.existingCount = existingCount;
		this.maxPossibleRemainingCount = maxPossibleRemainingCount;
	}

	public Integer getExistingCount() {
		return existingCount;
	}

	public Integer getMaxPossibleRemainingCount() {
		return maxPossibleRemainingCount;
	}
}
