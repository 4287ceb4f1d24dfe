package com.hivemq.extension.sdk.api.services.exception;

/**
 * Stand-in for the broker SDK's exception for a call refused by the broker's rate limit.
 */
public class RateLimitExceededException extends RuntimeException {
}
