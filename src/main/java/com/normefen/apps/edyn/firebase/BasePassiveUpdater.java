/*
 * Declares the lifecycle for components given a Firebase root: start, pause, resume, stop.
 */
package com.normefen.apps.edyn.firebase;

import com.firebase.client.Firebase;

public interface BasePassiveUpdater {

    abstract void start();

    abstract void stop();

    abstract void resume();

    abstract void pause();

    public void setBaseFirebase(Firebase baseFireBase) ;

}
