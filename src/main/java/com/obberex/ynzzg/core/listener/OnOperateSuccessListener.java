/*
 * Callback carrying an untyped result object after an operation succeeds.
 */
package com.obberex.ynzzg.core.listener;

public interface OnOperateSuccessListener {
    void onOperateSuccess(Object object);
}
