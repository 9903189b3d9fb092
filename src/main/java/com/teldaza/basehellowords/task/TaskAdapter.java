package com.teldaza.basehellowords.task;

/** A TaskListener to extend with only the calls one needs. */
public abstract class TaskAdapter implements TaskListener {
}
