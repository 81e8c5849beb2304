package com.obvitro.llaves.sync.share

/**
 * Which credential fields a share includes. `username`, `password` and `url` are included by default;
 * notes, TOTP and custom fields are opt-in.
 */
data class ShareInclude(
    val username: Boolean = true,
    val password: Boolean = true,
    val url: Boolean = true,
    val notes: Boolean = false,
    val customFields: Boolean = false,
    val totp: Boolean = false,
)
