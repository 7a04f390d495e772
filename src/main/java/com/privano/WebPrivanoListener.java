/*
 * Receives WebPrivanoUtil's result: decrypted reply bytes or error JSON bytes.
 */
package com.privano;

public interface WebPrivanoListener {
    void onSuccess(byte[] dataByte);

    void onError(byte[] dataByte);
}
