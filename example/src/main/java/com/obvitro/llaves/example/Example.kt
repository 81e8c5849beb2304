/*
 * The README example: uses 001_core as a caller would. Creates a database, adds an entry with a
 * generated password and a TOTP secret, saves it encrypted to the file named on the command line,
 * reopens it with the password and prints the entry and its current TOTP code.
 */
package com.obvitro.llaves.example

import com.obvitro.llaves.core.generator.PasswordGenerator
import com.obvitro.llaves.core.generator.PasswordSpec
import com.obvitro.llaves.core.kdbx.Credentials
import com.obvitro.llaves.core.kdbx.Kdbx
import com.obvitro.llaves.core.kdbx.KdbxEdit
import com.obvitro.llaves.core.kdbx.KdbxResult
import com.obvitro.llaves.core.kdbx.create
import com.obvitro.llaves.core.otp.Totp
import java.io.File

fun main(args: Array<String>) {
    val file = File(args.firstOrNull() ?: "example.kdbx")
    val password = "correct horse battery staple"

    var db = Kdbx.create("Example vault")
    db = KdbxEdit.addEntry(db, db.root.uuid, "Mail", "alice", PasswordGenerator.generate(PasswordSpec(length = 24)), "https://mail.example")
    val otp = "otpauth://totp/Mail:alice?secret=JBSWY3DPEHPK3PXP&period=30&digits=6"
    db = KdbxEdit.setEntryField(db, db.root.entries.first().uuid, "otp", otp, protected = true)
    file.writeBytes(Kdbx.write(db, Credentials.password(password)))
    println("saved ${file.path}")

    when (val opened = Kdbx.read(file.readBytes(), Credentials.password(password))) {
        is KdbxResult.Failure -> error("cannot reopen: ${opened.error}")
        is KdbxResult.Success -> {
            val entry = opened.database.root.entries.first()
            val totp = Totp.fromEntry(entry) ?: error("no TOTP")
            val now = System.currentTimeMillis() / 1000
            println("${entry.title}  user=${entry.username}  password=${entry.password}  url=${entry.url}")
            println("TOTP ${Totp.code(totp, now)} (${Totp.secondsRemaining(totp, now)} s left)")
        }
    }
}
