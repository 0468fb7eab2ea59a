/*
 * Declares an empty interface, so it only marks the types that implement it.
 */
package com.aldator.weharley.common.domain.json;

public interface JsonSerializable {}
