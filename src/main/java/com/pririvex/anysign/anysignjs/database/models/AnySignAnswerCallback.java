/*
 * Callback interface that receives one AnySignAnswer result.
 */
package com.pririvex.anysign.anysignjs.database.models;

public interface AnySignAnswerCallback {
    void callback(AnySignModel.AnySignAnswer answer);
}
