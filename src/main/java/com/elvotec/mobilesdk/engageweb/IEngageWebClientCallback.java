/*
 * Callback that receives an EngageWebResponse when a web client connection finishes.
 */
package com.elvotec.mobilesdk.engageweb;

public interface IEngageWebClientCallback {
    public void onConnectionFinished(EngageWebResponse response);
}
