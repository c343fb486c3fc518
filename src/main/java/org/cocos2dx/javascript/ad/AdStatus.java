package org.cocos2dx.javascript.ad;

/**
 * The states of a reward video ad, from creation through loading and showing to closing.
 */
public enum AdStatus {
    NEW_CREATE, LOADING, LOAD_FINISH, LOAD_ERROR, PER_SHOW, SHOWING, SHOW_FINISH, SHOW_ERROR, CLOSED
}
