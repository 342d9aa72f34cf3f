/*
 * Callback that ActionModeSelectionCallback fires when its action mode is destroyed.
 */
package com.braneno.goodfonandroid.interfaces;

public interface StateActionModeListener {

    void onChangeState();

}
