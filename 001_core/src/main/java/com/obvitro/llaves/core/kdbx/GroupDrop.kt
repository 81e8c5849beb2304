package com.obvitro.llaves.core.kdbx

/** Where a drop lands relative to the tree row it's dropped on: inside it, or as a sibling just above/below. */
enum class GroupDrop { INSIDE, BEFORE, AFTER }
