/*
 * Tracks the signed-in user for the passive updater lifecycle. setBaseFirebase supplies the root
 * reference, start looks up the current user and builds a reference to users/<uid>, and stop drops
 * both and calls User.clearTable. pause and resume only log.
 */
package com.normefen.apps.edyn.firebase;

import com.normefen.apps.edyn.EdynApp;
import com.normefen.apps.edyn.models.User;
import com.firebase.client.Firebase;

import timber.log.Timber;

/**
 * UserManager keeps a reference to the current User's firebase node
 */
public class UserManager implements BasePassiveUpdater{
    private User mUser;
    private Firebase mBaseFirebase;
    private Firebase mUserRef;

    public UserManager(){
    }

    @Override
    public void pause() {
        Timber.d("UserManager paused for USER %s", mUser);
    }

    @Override
    public void resume() {
        Timber.d("UserManager resumed for USER %s", mUser);
    }

    @Override
    public void setBaseFirebase(Firebase baseFireBase) {
        this.mBaseFirebase = baseFireBase;
    }

    @Override
    public void start() {
        // The user is looked up again on each start, so a start after stop picks up whichever user
        // is current at that time.
        mUser = User.currentUser(EdynApp.getInstance());
        if(mUser == null){
            Timber.e("UserManager started with null USER");
        }else {
            // setBaseFirebase must be called before start, otherwise mBaseFirebase is null here.
            mUserRef = mBaseFirebase.child("users/" + mUser.getUid());
            Timber.d("UserManager started for USER %s", mUser);
        }
    }

    @Override
    public void stop() {
        Timber.d("UserManager stopped for USER %s", mUser);
        // The reference, the user table and the user are all dropped, so nothing from the stopped
        // user carries over to the next start.
        mUserRef = null;
        User.clearTable();
        mUser = null;
    }
}
