/*
 * A one-method callback that takes a single result, so a lambda can implement it, as DvrHelper
 * does.
 */
package com.allefen.util;

/**
 * Receives the result of a call.
 */
public interface ResultCallback<T> {
    void execute(T result);
}
