package com.cybeto.sdk.common;

/** Marks classes whose names and members must survive obfuscation. */
public interface NonObfuscatable {
}
