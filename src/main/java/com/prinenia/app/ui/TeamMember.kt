/*
 * Holds a member's name, role and qq string as one immutable value.
 */
package com.prinenia.app.ui

internal data class TeamMember(val name: String, val role: String, val qq: String)
