/*
 * Id and status are required; name, role and ownerEmail default to null.
 */
package com.norbebex.shell

data class AgentSummary(
    val id: String,
    val name: String? = null,
    val status: String,
    val role: String? = null,
    val ownerEmail: String? = null,
)
