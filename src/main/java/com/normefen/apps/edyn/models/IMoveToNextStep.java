/*
 * Single-method callback; implementers answer blinkMoveNextStep with a boolean.
 */
package com.normefen.apps.edyn.models;

public interface IMoveToNextStep {
    boolean blinkMoveNextStep();
}
