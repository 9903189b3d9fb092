/*
 * The value a GenericTask hands to its listener; OK is its only value.
 */
package com.teldaza.basehellowords.task;

public enum TaskResult {
    OK
}
