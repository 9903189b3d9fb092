package com.teldaza.basehellowords.task;

/** The parameters a GenericTask is executed with. */
public class TaskParams {
}
