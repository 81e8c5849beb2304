package com.obvitro.llaves.sync

import com.obvitro.llaves.core.crypto.Argon2Variant
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.model.KdbxCipher
import com.obvitro.llaves.core.model.KdbxDatabase
import com.obvitro.llaves.core.model.KdbxFormat
import com.obvitro.llaves.core.model.KdfParameters

/** Argon2d at 64 KiB × [iterations]: cheap enough for tests. */
fun cheapArgon2(iterations: Int = 1) = KdfParameters.Argon2(Argon2Variant.D, 64, iterations, 1, 0x13)

/** A vault format whose KDF costs next to nothing. */
fun cheapFormat(kdf: KdfParameters = cheapArgon2()) = KdbxFormat(KdbxCipher.AES256_CBC, true, kdf)

/** A new cheap vault holding one root entry per title. */
fun vaultWith(vararg titles: String): KdbxDatabase =
    titles.fold(Kdbx.create("vault", format = cheapFormat())) { db, title ->
        KdbxEdit.addEntry(db, db.root.uuid, title, "user", "secret")
    }

/** Titles of every entry in [db]. */
fun titlesOf(db: KdbxDatabase): Set<String?> = db.root.allEntries().map { it.title }.toSet()
