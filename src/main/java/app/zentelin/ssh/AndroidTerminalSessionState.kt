/*
 * Pending sessions are CONNECTING, and registered sessions are CONNECTED.
 */
package app.zentelin.ssh

enum class AndroidTerminalSessionState { CONNECTING, CONNECTED }
