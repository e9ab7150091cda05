package app.util

/** A task with no argument whose result is read by whoever runs it. */
interface Action : () -> Any?
