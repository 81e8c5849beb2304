package com.obvitro.llaves.core.search

import com.obvitro.llaves.core.model.Entry
import com.obvitro.llaves.core.model.Group

/**
 * A change to an entry: the [entry], the [group] it lives in, the [kind] of change and
 * when it happened ([atUnix]).
 */
data class RecentChange(
    val entry: Entry,
    val group: Group,
    val kind: ChangeKind,
    val atUnix: Long,
)
