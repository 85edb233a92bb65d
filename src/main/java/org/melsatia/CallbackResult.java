package org.melsatia;

/**
 * What Callback.onSuccess hands over.
 */
public class CallbackResult {
}
