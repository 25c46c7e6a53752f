package com.facebook;

/**
 * Stand-in for the Facebook SDK's FacebookException: a failed sign-in (the stand-in never fails).
 */
public class FacebookException extends RuntimeException {
}
