package com.obvitro.llaves.core.search

/** How an entry has changed. */
enum class ChangeKind { ADDED, EDITED, MOVED, DELETED }
