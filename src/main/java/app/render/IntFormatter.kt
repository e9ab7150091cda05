/*
 * Formats an Int as "u<v>,v<v>"; for example, 7 becomes "u7,v7".
 */
package app.render

internal val IntFormatter: (Int) -> String = { v -> "u$v,v$v" }
