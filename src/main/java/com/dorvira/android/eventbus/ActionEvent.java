/*
 * Declares an event type that carries no fields and no behaviour.
 */
package com.dorvira.android.eventbus;

public class ActionEvent {

}
